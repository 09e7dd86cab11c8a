/*
 * A DrawerLayout that lists navigation entries in a ListView and swaps the chosen entry's fragment
 * into a container view. setupDrawerConfiguration must run before any other method: it builds the
 * adapter and wires the tap listener and the action-bar toggle. A tap first passes the entry's
 * onClicked guard; selectItem then fetches the entry's cached fragment, commits a replace, checks
 * the row, sets the action-bar title from windowTitle and closes the drawer. Each entry's index is
 * kept equal to its adapter position and is used to find, refresh or re-check its row.
 */
package com.zalreto.utils.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreto.controls.lists.ViewHolder;
import com.zalreto.controls.lists.ViewHolderAdapter;
import com.zalreto.controls.lists.ViewHolderInfoProvider;
import com.zalreto360.android.R;

public class FragmentNavigationDrawer extends DrawerLayout
{
    /**
     * The checked position of this list is what refreshTitle, isIndentedItemSelected and
     * getSelectedItemIndex read as the current selection.
     */
    private ListView lvDrawer;
    /**
     * Id of the view whose content selectItem replaces with the chosen fragment.
     */
    private int fragmentContainerRes;
    private Fragment currentFragment;
    /**
     * Entry last passed to selectItem; its row is checked again after a cancelled tap or after
     * indented entries are removed.
     */
    private FragmentNavigationItem selectedItem;
    /**
     * Called after each completed selectItem with the chosen position.
     */
    public NavigationListener navigationListener;
    private ViewHolderAdapter<FragmentNavigationItem, ItemViewHolder> drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;

    public FragmentNavigationDrawer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public FragmentNavigationDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FragmentNavigationDrawer(Context context)
    {
        super(context);
    }

    // Initialization etc
    public void setupDrawerConfiguration(ListView lvDrawer, int fragmentContainerRes)
    {
        // Rows are inflated from drawer_nav_item; initViewHolderPublic looks up the row's views
        // once, and showDataPublic redraws them from the bound entry's fields.
        this.drawerAdapter = new ViewHolderAdapter<>(this.getContext(), new ViewHolderInfoProvider<FragmentNavigationItem, ItemViewHolder>()
        {
            @Override
            public ItemViewHolder makeHolderPublic()
            {
                return new ItemViewHolder();
            }

            @Override
            public void initViewHolderPublic(ItemViewHolder tag, View view)
            {
                tag.textViewText = (TextView) view.findViewById(R.id.textViewTitle);
                tag.viewIndenter = view.findViewById(R.id.viewOffset);
                tag.imageViewIcon = (ImageView) view.findViewById(R.id.imageViewNavItemIcon);
                tag.progressBarLoading = (ProgressBar) view.findViewById(R.id.progressBarNavItemLoading);
            }

            @Override
            public void showDataPublic(ItemViewHolder holder)
            {
                FragmentNavigationItem item = holder.currentItem;

                // Indented entries show a spacer view, and entries marked isLoading show a
                // spinner.
                if (item.isIndented)
                    holder.viewIndenter.setVisibility(View.VISIBLE);
                else
                    holder.viewIndenter.setVisibility(View.GONE);

                if (item.isLoading)
                    holder.progressBarLoading.setVisibility(View.VISIBLE);
                else
                    holder.progressBarLoading.setVisibility(View.GONE);

                holder.textViewText.setText(item.title);

                // iconId is a drawable resource id; when it is null the image view is left as it
                // is.
                if (item.iconId != null)
                {
                    Drawable drawable = FragmentNavigationDrawer.this.getResources().getDrawable(item.iconId);
                    holder.imageViewIcon.setImageDrawable(drawable);
                }
            }

            @Override
            public int getItemViewResourceIdPublic()
            {
                return R.layout.drawer_nav_item;
            }
        });

        this.fragmentContainerRes = fragmentContainerRes;

        this.lvDrawer = lvDrawer;
        this.lvDrawer.setAdapter(drawerAdapter);
        // Taps go through FragmentDrawerItemListener, which can cancel them before selectItem
        // runs.
        this.lvDrawer.setOnItemClickListener(new FragmentDrawerItemListener());

        // The toggle doubles as the drawer listener, so every open or close invalidates the
        // options menu.
        this.drawerToggle = setupDrawerToggle();
        // Set the drawer navigationListener
        this.setDrawerListener(this.drawerToggle);

        this.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);//@drawable/drawer_shadow

        // These calls need the Context to be an AppCompatActivity with a support action bar.
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeButtonEnabled(true);
    }

    public void notifyItemChanged(FragmentNavigationItem item)
    {
        // index is the adapter position, and child 0 is the first visible row; a row that is not
        // on screen has no view and nothing is refreshed.
        View itemView = this.lvDrawer.getChildAt(item.index - this.lvDrawer.getFirstVisiblePosition());

        if (itemView == null)
            return;

        this.drawerAdapter.notifyItemChanged(itemView);
    }

    /**
     * The new text appears at once only when position is the checked row, since refreshTitle
     * always shows the checked entry's windowTitle.
     */
    public void setWindowTitle(int position, String windowTitle)
    {
        this.drawerAdapter.getItem(position).windowTitle = windowTitle;

        this.refreshTitle();
    }

    /**
     * The list text doubles as the action-bar title; the entry is not indented and carries no
     * fragment arguments.
     */
    public FragmentNavigationItem addItem(String title, Class<? extends Fragment> fragmentClass)
    {
        return this.addItem(title, title, fragmentClass, false, null);
    }

    public FragmentNavigationItem insertItem(int position, String title, String windowTitle, Class<? extends Fragment> fragmentClass, boolean isIndented, Bundle fragmentArgs)
    {
        FragmentNavigationItem result = new FragmentNavigationItem(title, windowTitle, fragmentClass, isIndented, fragmentArgs);
        // This index is provisional: updateIndices renumbers all entries after the insert, so
        // inserting X at 1 into [A(0), B(1)] gives [A(0), X(1), B(2)].
        result.index = this.drawerAdapter.getCount();
        this.drawerAdapter.insert(result, position);
        this.updateIndices();

        return result;
    }

    /**
     * Needs selectItem to have run earlier, because selectedItem is read after the removals.
     */
    public void removeIndentedItems()
    {
        for (int i = 0; i < this.drawerAdapter.getCount(); i++)
        {
            FragmentNavigationItem item = this.drawerAdapter.getItem(i);
            if (!item.isIndented)
                continue;

            this.drawerAdapter.remove(item);
            // Removing shifts the next entry into position i, so i is stepped back to examine it;
            // with [A, B*, C*, D] (* indented), i=1 removes B, then C, and D is kept at 1.
            i--;
        }
        // Later entries moved up, so their indices are renumbered as insertItem does, and the
        // shown entry is checked again at its new index.
        this.updateIndices();
        lvDrawer.setItemChecked(selectedItem.index, true);
    }

    private void updateIndices()
    {
        // Rewrites every entry's index to its current adapter position.
        for (int i = 0; i < this.drawerAdapter.getCount(); i++)
        {
            FragmentNavigationItem item = this.drawerAdapter.getItem(i);
            item.index = i;
        }
    }

    public FragmentNavigationItem addItem(String title, String windowTitle, Class<? extends Fragment> fragmentClass, boolean isIndented, Bundle fragmentArgs)
    {
        FragmentNavigationItem result = new FragmentNavigationItem(title, windowTitle, fragmentClass, isIndented, fragmentArgs);
        // The entry is appended, so the count before adding is already its position and no
        // renumbering is needed.
        result.index = this.drawerAdapter.getCount();
        this.drawerAdapter.add(result);

        return result;
    }

    /**
     * Not indented and without fragment arguments.
     */
    public FragmentNavigationItem addItem(String title, String windowTitle, Class<? extends Fragment> fragmentClass)
    {
        return this.addItem(title, windowTitle, fragmentClass, false, null);
    }

    // Gets or sets
    public Fragment getCurrentFragment()
    {
        return this.currentFragment;
    }

    public void setNavigationListener(NavigationListener navigationListener)
    {
        this.navigationListener = navigationListener;
    }

    public void selectItem(int position)
    {
        FragmentNavigationItem item = this.drawerAdapter.getItem(position);

        // Cleared first so that a failed creation does not leave the previous entry's fragment
        // reported as current.
        this.currentFragment = null;
        this.selectedItem = item;

        try
        {
            // The entry caches its fragment, so revisiting an entry reuses one instance; its
            // arguments are applied on every selection.
            this.currentFragment = item.getOrCreateFragment();

            Bundle args = item.fragmentArgs;
            if (args != null)
                this.currentFragment.setArguments(args);
        }
        catch (Exception e)
        {
            // Creation and argument errors are only logged; the transaction below still runs.
            Log.e("", "", e);
        }

        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        // commit() schedules the replace on the main thread; it has not run when this method
        // returns.
        fragmentManager.beginTransaction().replace(this.fragmentContainerRes, currentFragment).commit();

        // Highlight selected item, update the title, and close the drawer
        lvDrawer.setItemChecked(position, true);
        // refreshTitle reads the list's checked position, so it has to follow setItemChecked.
        this.refreshTitle();
        this.closeDrawer(lvDrawer);

        // The listener runs last, after the title is set and the drawer has begun closing.
        if (this.navigationListener != null)
            this.navigationListener.onNavigated(position);
    }

    private void refreshTitle()
    {
        // The action bar shows windowTitle, not the list text. Before any entry is checked there is
        // no title to show.
        if (lvDrawer.getCheckedItemPosition() == ListView.INVALID_POSITION)
            return;
        setTitle(this.drawerAdapter.getItem(lvDrawer.getCheckedItemPosition()).windowTitle);
    }

    public ActionBarDrawerToggle getDrawerToggle()
    {
        return this.drawerToggle;
    }

    // Privates
    private AppCompatActivity getActivity()
    {
        // Throws ClassCastException when the view was inflated with a Context that is not an
        // AppCompatActivity.
        return (AppCompatActivity) getContext();
    }

    private ActionBar getActionBar()
    {
        return getActivity().getSupportActionBar();
    }

    private void setTitle(CharSequence title)
    {
        // Three spans cover the whole text: a TypefaceSpan given the name PT_Sans, bold style, and
        // 0.9 of the normal size.
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(getContext(), "PT_Sans"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(0.9F), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    private ActionBarDrawerToggle setupDrawerToggle()
    {
        // The toggle is bound to the host activity and this layout; the two strings describe the
        // open and close actions for accessibility.
        return new ActionBarDrawerToggle(getActivity(), this,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                // calling onPrepareOptionsMenu()
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // calling onPrepareOptionsMenu()
                getActivity().supportInvalidateOptionsMenu();
            }
        };
    }

    public boolean isDrawerOpen()
    {
        // Tests the drawer pane that holds the navigation list.
        return this.isDrawerOpen(this.lvDrawer);
    }

    public boolean isIndentedItemSelected()
    {
        // The checked row is the shown entry, including after a cancelled tap or
        // removeIndentedItems, since both check it again.
        FragmentNavigationItem item = drawerAdapter.getItem(lvDrawer.getCheckedItemPosition());
        return item.isIndented;
    }

    public int getSelectedItemIndex()
    {
        // ListView returns INVALID_POSITION when no row is checked or the list is not in
        // single-choice mode.
        return this.lvDrawer.getCheckedItemPosition();
    }

    /**
     * Told only of completed navigations, not of taps cancelled by an entry's onClicked.
     */
    public interface NavigationListener
    {
        void onNavigated(int position);
    }

    /**
     * showDataPublic gets the bound entry from the inherited currentItem.
     */
    private class ItemViewHolder extends ViewHolder<FragmentNavigationItem>
    {
        public ProgressBar progressBarLoading;
        public View viewIndenter;
        public TextView textViewText;
        public ImageView imageViewIcon;
    }

    private class FragmentDrawerItemListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            FragmentNavigationItem item = FragmentNavigationDrawer.this.drawerAdapter.getItem(position);
            try
            {
                // onClicked returning false cancels navigation, and the list, which has checked
                // the tapped row already, checks the shown entry again; when onClicked is null or
                // throws, navigation goes ahead.
                if (item.onClicked != null && !item.onClicked.run())
                {
                    lvDrawer.setItemChecked(selectedItem.index, true);
                    return;
                }
            }
            catch (Exception e)
            {
                Log.e("", "", e);
            }

            selectItem(position);
        }
    }
}
