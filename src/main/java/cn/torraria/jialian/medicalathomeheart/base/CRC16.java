/*
 * Computes a 16-bit CRC using the reflected polynomial 0xA001 and the start value 0xFFFF, one bit
 * per inner loop step. The two result bytes are swapped before returning.
 */
package cn.torraria.jialian.medicalathomeheart.base;

public class CRC16 {
    public CRC16() {
    }

    public static int Encode(byte[] bytes, int offset, int length) {
        int crc = '\uffff';

        int index;
        for(index = 0; index < length; ++index) {
            int b = bytes[offset + index] & 255;
            crc ^= b;

            for(int i = 0; i < 8; ++i) {
                if ((crc & 1) != 0) {
                    crc = crc >> 1 ^ 0xa001;
                } else {
                    crc >>= 1;
                }
            }
        }

        crc ^= 0;
        // The swap puts the register's low byte in bits 8–15 and its high byte in bits 0–7. For
        // example, 0x1234 becomes 0x3412.
        crc = (crc & 255) << 8 | (65280 & crc) >> 8;
        return crc;
    }
}
