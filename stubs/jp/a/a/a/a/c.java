/*
 * Stand-in for the floating-view library's manager, which no registry reachable here serves: it
 * adds a view as a draggable overlay window; dropping it on the trash at the bottom of the screen
 * removes it and tells the listener. c(int) and d(int) set the trash icons, b() removes every
 * window, c() gives the WindowManager.
 */
package jp.a.a.a.a;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class c {
    private final Context context;
    private final b_2 listener;
    private final WindowManager windowManager;
    private int trashIcon, trashActionIcon;
    private View head;
    private ImageView trash;

    public static class a_2 {
        public int a;
        public int b;
    }

    public c(Context context, b_2 listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void c(int trashIconRes) {
        trashIcon = trashIconRes;
    }

    public void d(int trashActionIconRes) {
        trashActionIcon = trashActionIconRes;
    }

    public WindowManager c() {
        return windowManager;
    }

    public void a(final View view, a_2 options) {
        b();
        head = view;
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        final WindowManager.LayoutParams params = overlayParams(size);
        params.x = options.b;
        params.y = options.b;
        view.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            int startX, startY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moved |= Math.abs(event.getRawX() - downX) + Math.abs(event.getRawY() - downY) > 10;
                        params.x = startX + (int) (event.getRawX() - downX);
                        params.y = startY + (int) (event.getRawY() - downY);
                        windowManager.updateViewLayout(v, params);
                        showTrash(overTrash(params));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            v.performClick();
                        } else if (overTrash(params)) {
                            removeHead();
                            listener.a(true, 0, 0);
                            listener.b();
                        }
                        hideTrash();
                        return true;
                }
                return false;
            }
        });
        windowManager.addView(view, params);
    }

    public void b() {
        removeHead();
        hideTrash();
    }

    private void removeHead() {
        if (head != null && head.getParent() != null) {
            windowManager.removeViewImmediate(head);
        }
        head = null;
    }

    private WindowManager.LayoutParams overlayParams(int size) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    // The trash sits at the bottom centre of the screen; the head's centre must be within it.
    private boolean overTrash(WindowManager.LayoutParams params) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int zone = (int) (96 * dm.density);
        int centreX = params.x + params.width / 2, centreY = params.y + params.height / 2;
        return centreY > dm.heightPixels - zone && Math.abs(centreX - dm.widthPixels / 2) < zone;
    }

    private void showTrash(boolean active) {
        if (trash == null) {
            trash = new ImageView(context);
            int size = (int) (64 * context.getResources().getDisplayMetrics().density);
            WindowManager.LayoutParams params = overlayParams(size);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(trash, params);
        }
        trash.setImageResource(active ? trashActionIcon : trashIcon);
    }

    private void hideTrash() {
        if (trash != null) {
            windowManager.removeViewImmediate(trash);
            trash = null;
        }
    }
}
