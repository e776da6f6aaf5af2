/*
 * Stand-in for MaterialViewPager's header decorator (com.github.florent37), which no registry
 * reachable here serves: leaves room above the first item for a header.
 */
package com.github.florent37.materialviewpager.header;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = (int) (8 * view.getResources().getDisplayMetrics().density);
        }
    }
}
