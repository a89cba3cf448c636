/*
 * Compound widget that inflates a layout holding an EditText and a clear button. It copies styled
 * XML attributes onto the EditText and shows the button only while there is text and the field is
 * enabled; tapping the button empties the text. It saves and restores its children's state in its
 * own SavedState, and dispatch*Self-only keeps children out of the window-wide container.
 * Subclasses reach the editor through package-private setters that do nothing while the editor is
 * null.
 */
package evnedor.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import evnedor.android.R;

public class ClearableEditText extends RelativeLayout {

	/**
	 * The editor's text colours after the XML attributes are applied; subclasses restore it after
	 * marking invalid input red. It stays null in edit mode.
	 */
	ColorStateList defaultColors;

    private EditText editor;
    private FontAwesomeButton button;

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
        init(context, attrs);
	}

	public ClearableEditText(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clearable_edit_text, this, true);

		// In the layout preview the child lookups are skipped, leaving editor and button null.
		if (isInEditMode())
			return;

        editor = findViewById(R.id.clearable_edit);
        button = findViewById(R.id.clearable_button_clear);

		if (attrs != null) {
			// Load attributes
			final TypedArray attributes = context.getTheme().obtainStyledAttributes(
					attrs,
					R.styleable.ClearableEditText,
					0, 0);

			//text-color
			ColorStateList textColor = attributes.getColorStateList(R.styleable.ClearableEditText_textColor);
			if (textColor != null)
				editor.setTextColor(textColor);

			//text-hint-color
			ColorStateList textHintColor = attributes.getColorStateList(R.styleable.ClearableEditText_textColorHint);
			if (textHintColor != null)
				editor.setHintTextColor(textHintColor);

			//hint
			String hint = attributes.getString(R.styleable.ClearableEditText_hint);
			if (hint != null)
				editor.setHint(hint);

			//input-type
			int inputType = attributes.getInt(R.styleable.ClearableEditText_inputType, 0);
			if (inputType != 0)
				editor.setInputType(inputType);

			//maxlength
			setMaxLength(attributes.getInteger(R.styleable.ClearableEditText_maxLength, -1));

			//size
			int textSize = attributes.getDimensionPixelSize(R.styleable.ClearableEditText_textSize, 0);
			if (textSize > 0)
				editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			attributes.recycle();
		}

		defaultColors = editor.getTextColors();

		// The clear icon is tinted with the editor's text colours.
		button.setTextColor(editor.getTextColors()); //cor padrao do EditText
		// Starts hidden; it is only shown by a later text change, since the listener below is not
		// invoked for text already present.
		button.setVisibility(INVISIBLE);

		clearTextOnClick();

		showHideClearButton();
	}

	private void clearTextOnClick() {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text fires every registered TextWatcher, which hides the button
				// and lets subclasses reformat.
				editor.setText("");
			}
		});
	}

    private void showHideClearButton() {
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty
            }
        });
    }

    private void updateButton() {
        // Visible only for non-empty text in an enabled editor; disabling hides it even when text
        // remains.
        if (editor.getText().length() > 0 && editor.isEnabled()) {
            button.setVisibility(VISIBLE);
        } else {
            button.setVisibility(INVISIBLE);
        }
    }

    /**
     * Appends "*" to whatever hint is current; each call adds another asterisk.
     */
    public void setMandatoryHint() {
        editor.setHint(editor.getHint() + "*");
    }

    /**
     * Convenience method, may return null if the reference to the EditText has not been set
     * This will be the case in edit mode, where init returns before looking up the views
     * @return Editable
     */
    public Editable getText() {
        if(editor != null) {
            return editor.getText();
        }
        return null;
    }

    public void setText(String text) {
        editor.setText(text);
    }

    void addTextChangedListener(TextWatcher textWatcher) {
        if (editor != null)
            editor.addTextChangedListener(textWatcher);
    }

    void setKeyListener(KeyListener keyListener) {
        if (editor != null)
            editor.setKeyListener(keyListener);
    }

    /**
     * Replaces all input filters on the editor with a single LengthFilter; negative values are
     * ignored.
     */
    void setMaxLength(int maxLength) {
		if (editor != null && maxLength >= 0)
			editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength) });
    }

	void setInputType(int type) {
		if (editor != null)
			editor.setInputType(type);
	}

	void setTextColor(int color) {
		if (editor != null)
			editor.setTextColor(color);
	}

	void setTextColor(ColorStateList color) {
		if (editor != null)
			editor.setTextColor(color);
	}

    @Override
    public void setEnabled(boolean enabled) {
        editor.setEnabled(enabled);
        button.setEnabled(enabled);
        super.setEnabled(enabled);
        // Runs after the editor's state changes so the button visibility reflects the new enabled
        // flag.
        updateButton();
    }

    @Override
    public void setFocusable(boolean focusable) {
        editor.setFocusable(focusable);
        button.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        editor.setFocusableInTouchMode(focusableInTouchMode);
        button.setFocusableInTouchMode(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setClickable(boolean clickable) {
        editor.setClickable(clickable);
        button.setClickable(clickable);
        super.setClickable(clickable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Children save into this private array keyed by their own ids, so two instances using the
        // same layout ids do not overwrite each other.
        ss.childrenStates = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childrenStates);
        }
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by onSaveInstanceState goes to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childrenStates);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view is frozen; children are saved through onSaveInstanceState instead of the
        // shared container.
        dispatchFreezeSelfOnly(container);
    }



    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    static class SavedState extends BaseSavedState {
        private SparseArray<Parcelable> childrenStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the superclass state; the Parcel constructor reads it back in the same
            // order.
            out.writeSparseArray(childrenStates);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // The class's loader is passed so the child Parcelables can be unmarshalled.
            childrenStates = in.readSparseArray(getClass().getClassLoader());
        }
    }

}
