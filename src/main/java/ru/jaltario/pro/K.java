/*
 * Build constants for Lic: the product code matched against key payloads and sent to the server,
 * and the Base64 coordinates publicKey turns into the verifying EC key.
 */
package ru.jaltario.pro;

final class K {
    private K() {}
    static final String PRODUCT = "PRO";  // продукт этой сборки
    static final String SALT  = "JaltaRio|v1"; // публичная соль для device id
    // Публичный ключ лицензий (координаты x и y точки P-256; не секрет)
    static final String PX = "LfSnvoP0KZnslneTHvnYTo5BB8Of1mYt8Jco43I01Dw=";
    static final String PY = "No9iuKQwU7nVB9CMZm24CI2cM/x0D8QVapEZlKIH7SU=";
    // Секретные байты сборки (здесь заглушки)
    static final byte[] A = new byte[32];
    static final byte[] B = new byte[29];
}
