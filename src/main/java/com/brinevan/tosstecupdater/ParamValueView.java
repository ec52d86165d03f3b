/*
 * Compound view that shows a name label and a value label, inflated from a layout. The constructor
 * inflates first and only then reads the paramName and paramValue XML attributes, so both text
 * views exist before the setters run. Callers can later replace either text through the public
 * setters.
 */
package com.brinevan.tosstecupdater;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.bluetooth.StyleableAttrs;

public class ParamValueView extends ConstraintLayout {

    private TextView nameView;
    private TextView valueView;

    public ParamValueView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateView();
        readAttrs(attributeSet);
    }

    private void inflateView() {
        ViewGroup.inflate(getContext(), R.layout.param_value_item, this);
        nameView = findViewById(R.id.name);
        valueView = findViewById(R.id.value);
        // selected so the value text can scroll when the layout makes it a marquee
        valueView.setSelected(true);
    }

    private void readAttrs(AttributeSet attrs) {
        // Attributes are resolved through the theme with no default style. The array must be
        // recycled after both reads.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttrs.paramValueAttrs, 0, 0);
        // A missing attribute gives null text.
        setNameText(ta.getString(R.styleable.ParamValueView_paramName));
        setValueText(ta.getString(R.styleable.ParamValueView_paramValue));
        ta.recycle();
    }

    public void setNameText(String text) {
        nameView.setText(text);
    }

    public void setValueText(String text) {
        valueView.setText(text);

    }
}
