// Stand-in for Android-PickerView's options picker (the name com.bigkoo.pickerview.a_2 the app uses,
// with its listener a_2.b and builder a_2.a_3): a dialog with a title bar (cancel, title, confirm) and
// up to three wheel columns; confirm reports the picked indices to the listener. a(...) sets linked
// columns (each column's items depend on the picks before it), b(...) independent ones.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class a_2<T> extends com.bigkoo.pickerview.e.a_2 {

    /** Called with the picked index of each column (0 for a missing column) when the user confirms. */
    public interface b {
        void a(int options1, int options2, int options3, View v);
    }

    /** Builder: texts, colours, sizes and the first selection, then a() builds the picker. */
    public static class a_3 {
        private final Context context;
        private final b listener;
        private String submitText = "";
        private String cancelText = "";
        private String titleText = "";
        private int submitColor = Color.BLUE;
        private int cancelColor = Color.BLUE;
        private int titleColor = Color.BLACK;
        private int textColor = Color.BLACK;
        private int textSizeSp = 18;
        private boolean cyclic;
        private int option1;
        private int option2;

        public a_3(Context context, b listener) {
            this.context = context;
            this.listener = listener;
        }

        public a_3 a(String submit) { submitText = submit; return this; }

        public a_3 b(String cancel) { cancelText = cancel; return this; }

        public a_3 c(String title) { titleText = title; return this; }

        /** Option text size in sp. */
        public a_3 d(int sp) { textSizeSp = sp; return this; }

        public a_3 a(int color) { submitColor = color; return this; }

        public a_3 b(int color) { cancelColor = color; return this; }

        public a_3 c(int color) { titleColor = color; return this; }

        /** Option text colour. */
        public a_3 e(int color) { textColor = color; return this; }

        /** Whether the wheels wrap around. */
        public a_3 a(boolean cyclic) { this.cyclic = cyclic; return this; }

        /** Line spacing of the wheel items; the platform wheel keeps its own spacing. */
        public a_3 a(float lineSpacingMultiplier) { return this; }

        /** First selection of the first column. */
        public a_3 f(int option1) { this.option1 = option1; return this; }

        /** First selection of the first two columns. */
        public a_3 a(int option1, int option2) { this.option1 = option1; this.option2 = option2; return this; }

        public <T> a_2<T> a() {
            return new a_2<>(this);
        }
    }

    private final a_3 builder;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<List<T>> linked2;
    private List<List<List<T>>> linked3;
    private boolean linked;

    private a_2(a_3 builder) {
        super(builder.context);
        this.builder = builder;
        Context ctx = builder.context;
        float density = ctx.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = barText(builder.cancelText, builder.cancelColor, pad);
        TextView title = barText(builder.titleText, builder.titleColor, pad);
        title.setGravity(Gravity.CENTER);
        final TextView submit = barText(builder.submitText, builder.submitColor, pad);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);

        LinearLayout columns = new LinearLayout(ctx);
        for (int i = 0; i < 3; i++) {
            NumberPicker wheel = new NumberPicker(ctx);
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Colour and size reach the wheel only on Android 10 and later, because NumberPicker
            // has no setters for them before that; the real picker draws its own wheel and applies
            // both on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wheel.setTextColor(builder.textColor);
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.textSizeSp, ctx.getResources().getDisplayMetrics()));
            }
            wheel.setVisibility(View.GONE);
            wheels[i] = wheel;
            columns.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        wheels[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linked) {
                    fillLinked(newVal, 0);
                }
            }
        });
        wheels[1].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linked) {
                    fillLinked(wheels[0].getValue(), newVal);
                }
            }
        });

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar);
        root.addView(columns);
        setContentView(root);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (a_2.this.builder.listener != null) {
                    a_2.this.builder.listener.a(picked(0), picked(1), picked(2), submit);
                }
                dismiss();
            }
        });
    }

    private TextView barText(String text, int color, int pad) {
        TextView view = new TextView(builder.context);
        view.setText(text);
        view.setTextColor(color);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private int picked(int column) {
        return wheels[column].getVisibility() == View.VISIBLE ? wheels[column].getValue() : 0;
    }

    /** Linked columns: options2 hold the second column's items for each first pick, options3 the third's for each pair. */
    public void a(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        linked = true;
        linked2 = options2;
        linked3 = options3;
        fill(wheels[0], options1, builder.option1);
        fillLinked(wheels[0].getValue(), builder.option2);
    }

    /** Independent columns; a null list leaves its column out. */
    public void b(List<T> options1, List<T> options2, List<T> options3) {
        linked = false;
        fill(wheels[0], options1, builder.option1);
        fill(wheels[1], options2, builder.option2);
        fill(wheels[2], options3, 0);
    }

    private void fillLinked(int option1, int option2) {
        List<T> second = linked2 != null && option1 < linked2.size() ? linked2.get(option1) : null;
        fill(wheels[1], second, option2);
        List<List<T>> thirds = linked3 != null && option1 < linked3.size() ? linked3.get(option1) : null;
        int o2 = wheels[1].getVisibility() == View.VISIBLE ? wheels[1].getValue() : 0;
        fill(wheels[2], thirds != null && o2 < thirds.size() ? thirds.get(o2) : null, 0);
    }

    private void fill(NumberPicker wheel, List<T> items, int selected) {
        if (items == null || items.isEmpty()) {
            wheel.setVisibility(View.GONE);
            return;
        }
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(Math.max(0, Math.min(selected, labels.length - 1)));
        wheel.setWrapSelectorWheel(builder.cyclic);
        wheel.setVisibility(View.VISIBLE);
    }
}
