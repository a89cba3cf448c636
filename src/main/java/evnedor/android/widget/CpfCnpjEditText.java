/*
 * Field for a Brazilian CPF or CNPJ. After every edit it strips non-digits and re-inserts
 * separators to form ###.###.###-## or ##.###.###/####-##. The text turns red when StringUtils
 * rejects it. The type comes from the res-auto "type" attribute, read as an index into Type, and
 * defaults to CPF. A formatting flag stops the edits made inside afterTextChanged from recursing
 * into another formatting pass.
 */
package evnedor.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import evnedor.android.text.method.CustomPhoneKeyListener;
import evnedor.commons.utils.StringUtils;

public class CpfCnpjEditText extends ClearableEditText implements TextWatcher {

    private static final String sScheme = "http://schemas.android.com/apk/res-auto";
    private static final String typeAttribute = "type";

    enum Type {
        /**
         * Length counts separators: 11 digits + 3 = 14.
         */
        CPF(14),
        /**
         * 14 digits + 4 separators = 18.
         */
        CNPJ(18);

        private final int length;

        Type(int length) {
            this.length = length;
        }

        /**
         * Maps an index to a constant; an index at or beyond the constant count gives null, and
         * the caller then falls back to CPF.
         */
        private static Type get(int pValue) {
            return pValue >= values().length ? null : values()[pValue];
        }
    }

    private boolean formatting = false;
    private Type type;

    public CpfCnpjEditText(Context context) {
        super(context);

        init(null);
    }

    public CpfCnpjEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public CpfCnpjEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (isInEditMode())
            return;

        // Accepts digits and the separators the formatter inserts.
        setKeyListener(new CustomPhoneKeyListener("0123456789-./"));

        addTextChangedListener(this);

        if (attrs != null) {
            String attributeValue = attrs.getAttributeValue(sScheme, typeAttribute);
            // The attribute arrives as a number string, so "1" selects CNPJ.
            if (attributeValue != null)
                type = isInEditMode() ? Type.valueOf(attributeValue) : Type.get(Integer.parseInt(attributeValue));
        }
        if (type == null)
            type = Type.CPF;

        // Caps input at the formatted length, so separators count toward the limit.
        setMaxLength(type.length);
    }

    @Override // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Empty
    }

    @Override // TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty
    }

    @Override // TextWatcher
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;

        // Set before editing the Editable, whose changes fire afterTextChanged again; finally
        // clears it even if formatting throws.
        formatting = true;

        try {
            formatCpfCnpj();
        } finally {
            formatting = false;
        }
    }

    private void formatCpfCnpj() {
        if (type == Type.CPF)
            formatCpf();
        else
            formatCnpj();

        if (isValid())
            setTextColor(defaultColors);
        else
            setTextColor(Color.RED);
    }

    private void formatCnpj() {
        Editable text = getText();
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            // The i-- step re-examines the index after a deletion shifts the following characters
            // left.
            if (charAt < '0' || charAt > '9') {
                text.delete(i, i + 1);
                i--;
            }
        }

        // Positions account for separators already inserted: "11222333000181" becomes
        // "11.222333000181", then "11.222.333000181", then "11.222.333/000181", and finally
        // "11.222.333/0001-81".
        if (text.length() > 2)
            text.insert(2,".");

        if (text.length() > 6)
            text.insert(6,".");

        if (text.length() > 10)
            text.insert(10, "/");

        if (text.length() > 15)
            text.insert(15,"-");
    }

    private void formatCpf() {
        Editable text = getText();
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            if (charAt < '0' || charAt > '9') {
                text.delete(i, i + 1);
                i--;
            }
        }

        // Digits beyond 11 are dropped before separators are added.
        if (text.length() > 11)
            text.delete(11, text.length());

        // "12345678909" becomes "123.45678909", then "123.456.78909", then "123.456.789-09".
        if (text.length() > 3)
            text.insert(3,".");

        if (text.length() > 7)
            text.insert(7,".");

        if (text.length() > 11)
            text.insert(11,"-");
    }

    public boolean isValid() {
        String s = getText().toString();
        // Blank text counts as valid so an empty field is not shown red; the formatted string is
        // what gets validated.
        return StringUtils.isBlank(s) || (type == Type.CPF ? StringUtils.isCpfValid(s) : StringUtils.isCnpjValid(s));
    }

}
