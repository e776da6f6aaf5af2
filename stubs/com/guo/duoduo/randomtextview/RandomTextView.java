/*
 * Stand-in for RandomTextView (com.guo.duoduo), which no registry reachable here serves: shows
 * its key words at random places and reports a tap on one. a(String) adds a word, b(String)
 * removes one, a() shows them.
 */
package com.guo.duoduo.randomtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.Vector;

public class RandomTextView extends FrameLayout {
    private final Vector<String> keyWords = new Vector<>();
    private final Random random = new Random();
    private OnRippleViewClickListener listener;

    public RandomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRippleViewClickListener {
        void a(View view);
    }

    public void setOnRippleViewClickListener(OnRippleViewClickListener l) {
        listener = l;
    }

    public Vector<String> getKeyWords() {
        return keyWords;
    }

    public void a(String keyWord) {
        keyWords.add(keyWord);
    }

    public void b(String keyWord) {
        keyWords.remove(keyWord);
        a();
    }

    public void a() {
        removeAllViews();
        for (String word : keyWords) {
            TextView text = new TextView(getContext());
            text.setText(word);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = random.nextInt(Math.max(1, getWidth() / 2));
            params.topMargin = random.nextInt(Math.max(1, getHeight() - 48));
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.a(v);
                    }
                }
            });
            addView(text, params);
        }
    }
}
