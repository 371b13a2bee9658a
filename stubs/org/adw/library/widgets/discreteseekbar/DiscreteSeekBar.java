package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dalmevia.callmaster.R;

/**
 * Replacement for the discrete seek bar library, which no registry here serves: a SeekBar whose
 * values run from dsb_min to dsb_max, starting at dsb_value (layout attributes). The numeric
 * transformer runs as the value changes, and the listener hears changes, onStartTrackingTouch
 * when the user takes hold and onStopTrackingTouch when the user lets go.
 */
public class DiscreteSeekBar extends SeekBar {
    private NumericTransformer transformer;
    private OnProgressChangeListener listener;

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** transform(value) is run with each new value. */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        setMin(a.getInt(R.styleable.DiscreteSeekBar_dsb_min, 0));
        setMax(a.getInt(R.styleable.DiscreteSeekBar_dsb_max, 100));
        setProgress(a.getInt(R.styleable.DiscreteSeekBar_dsb_value, getMin()));
        a.recycle();
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (transformer != null) {
                    transformer.transform(progress);
                }
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }
}
