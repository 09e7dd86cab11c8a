/*
 * Generic grid base that connects a ViewHolderAdapter to itself in every constructor. Subclasses
 * supply the row layout, holder creation, view lookup and data binding through four protected
 * abstract hooks. The public bridge methods implement ViewHolderInfoProvider by forwarding to
 * those hooks, so the adapter, which is given this view, can reach them while subclasses override
 * only the protected versions.
 */
package com.zalreto.controls.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

public abstract class BetterGridView<T, H extends ViewHolder<T>> extends GridView implements ViewHolderInfoProvider<T, H> {
    /**
     * Created in init by every constructor; items added to it appear in the grid.
     */
    protected ArrayAdapter<T> adapter;

    public BetterGridView(Context context) {
        super(context);
        init(context);
    }

    public BetterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BetterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        adapter = new ViewHolderAdapter<T, H>(context, this);
        this.setAdapter(adapter);
    }

    public void clear() {
        this.adapter.clear();
    }

    protected abstract int getItemViewResourceId();

    protected abstract void initViewHolder(H holder, View view);

    protected abstract void showData(H holder);

    protected abstract H makeHolder();

    @Override
    public int getItemViewResourceIdPublic() {
        return getItemViewResourceId();
    }

    @Override
    public H makeHolderPublic() {
        return makeHolder();
    }

    @Override
    public void initViewHolderPublic(H holder, View view) {
        initViewHolder(holder, view);
    }

    @Override
    public void showDataPublic(H holder) {
        showData(holder);
    }
}
