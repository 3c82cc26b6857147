/*
 * Serves three slide pages: a mailbox list opened on a fixed folder name, a folders page and an
 * accounts page. For each page it supplies the fragment and a solid color drawable, plus a pixel
 * offset for page 1. createListView builds a standalone ListView; page 0's list keeps adding items
 * while it is attached to a window.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.Log;
import ru.pelraro.fragments.mailbox.AccountsFragment;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailboxListFragment;

public final class SlidePagerAdapter extends ru.pelraro.view.slide.SlidePagerAdapter {

    private final Context context;
    private final FragmentManager fragmentManager;

    public SlidePagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    /**
     * A new ListView is built on every call, and convertView and parent are not used.
     */
    public View createListView(final int i, View convertView, ViewGroup parent) {
        final ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<String>()) {
            {
                // Only page 0 gets a handler that adds one numbered item each second, starting at
                // 11; it reposts itself while the list is attached to a window.
                if (i == 0) {
                    // Makes every add() refresh the list right away.
                    setNotifyOnChange(true);
                    // A final AtomicInteger serves as a mutable counter that the anonymous ticker
                    // can update.
                    final AtomicInteger integer = new AtomicInteger(10);
                    // The Handler belongs to the looper of the thread that calls createListView,
                    // so that thread needs a Looper.
                    final Handler handler = new Handler();
                    final Runnable ticker = new Runnable() {
                        @Override
                        public void run() {
                            add("item " + integer.incrementAndGet());
                            // Reposts itself one second after each added item, which keeps the
                            // chain going.
                            handler.postDelayed(this, 1000);
                        }
                    };
                    listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            // Pending ticks are removed before posting, so attaching twice does
                            // not start a second chain that would add items twice as fast.
                            handler.removeCallbacks(ticker);
                            handler.post(ticker);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            // Detaching stops the chain. On reattach it resumes and the counter
                            // carries on from its last value.
                            handler.removeCallbacks(ticker);
                        }
                    });
                }
            }
        });
        return listView;
    }

    @Override
    public int getCount() {
        // Always three pages, matching the positions 0 to 2 that getItem handles.
        return 3;
    }

    private int randomAlpha() {
        // Returns a random alpha in the range 0 to 255.
        return Math.min(0xFF, (int) (255 * Math.random()));
    }

    @Override
    public int getPageType(int i) {
        // Page 1 returns the folders offset dimension in pixels; every other page returns 0.
        return i == 1 ? context.getResources().getDimensionPixelSize(R.dimen.slide_stack_folders_offset) : 0;
    }

    @Override
    public Drawable getPageIcon(int position) {
        // Pages 0 and 2 share the accounts list color and page 1 uses the folder background; any
        // other position returns null.
        switch (position) {
        case 0:
        case 2:
            return new ColorDrawable(context.getResources().getColor(R.color.mapp_accountslist));
        case 1:
            return new ColorDrawable(context.getResources().getColor(R.color.folder_list_back));
        default:
            return null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A position outside 0 to 2 returns a null fragment.
        switch (position) {
        case 0:
            fragment = new MailboxListFragment();
            Bundle args = new Bundle();
            // Page 0 opens the mailbox list with a fixed folder name, passed as an argument under
            // the key extra_folder_name.
            args.putString("extra_folder_name", "Входящие");
            fragment.setArguments(args);
            break;
        case 1:
            fragment = new FoldersFragment();
            break;
        case 2:
            fragment = new AccountsFragment();
            break;
        }
        return fragment;
    }
    
    /**
     * Stores an id, and its onTouch returns false so the touch is never consumed. The annotation
     * sets debug-level logging under the TouchAlert tag.
     */
    @Log.LogConfig(level = Log.Level.D, tag = "TouchAlert")
    private static class TouchAlertListener implements View.OnTouchListener{

        private final int touchAlertId;
        
        public TouchAlertListener(int touchAlertId) {
            this.touchAlertId = touchAlertId;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
        
    }
}
