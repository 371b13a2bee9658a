package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dalmevia.callmaster.R;

/**
 * Replacement for the discrete seek bar library, which no registry here serves: a SeekBar whose
 * values run from dsb_min to dsb_max, starting at dsb_value (layout attributes). j() is the value,
 * A(int) sets it, i() is the maximum; the transformer set by y(e) runs as the value changes, and
 * the listener hears changes, c(bar) when the user takes hold and b(bar) when the user lets go.
 */
public class DiscreteSeekBar extends SeekBar {
    private final int min;
    private e transformer;
    private OnProgressChangeListener listener;

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void c(DiscreteSeekBar seekBar);

        void b(DiscreteSeekBar seekBar);
    }

    /** Value transformer: a(value) is run with each new value. */
    public abstract static class e {
        public abstract int a(int value);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        min = a.getInt(R.styleable.DiscreteSeekBar_dsb_min, 0);
        setMax(a.getInt(R.styleable.DiscreteSeekBar_dsb_max, 100) - min);
        setProgress(a.getInt(R.styleable.DiscreteSeekBar_dsb_value, min) - min);
        a.recycle();
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (transformer != null) {
                    transformer.a(j());
                }
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, j(), fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.c(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.b(DiscreteSeekBar.this);
                }
            }
        });
    }

    public int j() {
        return getProgress() + min;
    }

    public void A(int value) {
        setProgress(value - min);
    }

    public int i() {
        return getMax() + min;
    }

    public void y(e transformer) {
        this.transformer = transformer;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }
}
