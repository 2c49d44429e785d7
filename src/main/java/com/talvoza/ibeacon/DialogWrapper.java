/*
 * Holds the value field of an inflated add_editsen view for the dialog built around it.
 */
package com.talvoza.ibeacon;

import android.view.View;
import android.widget.EditText;

public class DialogWrapper {
    private final EditText field;

    public DialogWrapper(View view) {
        field = view.findViewById(R.id.setvalue);
    }

    public void setnametext(String text) {
        field.setText(text);
    }

    public EditText getTitleField() {
        return field;
    }
}
