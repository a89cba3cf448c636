/*
 * Pairs a phone number with a token, plus a codigo that only a cursor row supplies; the public
 * constructor leaves codigo at 0.
 */
package evnedor.android.data;

import android.database.Cursor;

public class ConfirmPhoneNumber {
    private long codigo;
    private final String phone;
    private final String token;

    ConfirmPhoneNumber(Cursor c) {
        this.codigo = c.getLong(0);
        this.phone = c.getString(1);
        this.token = c.getString(2);
    }

    public ConfirmPhoneNumber(String phone, String token) {
        this.phone = phone;
        this.token = token;
    }

    public long getCodigo() {
        return codigo;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() { return token; }
}
