/*
 * Lists the fallback banners of an ad Section passed in the launching intent, with the section's
 * name as the title and a back action in the custom top bar. Tapping a row passes the banner at
 * that position to AdmanService.clickBanner.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.fragments.adapter.AllAppsBannerAdapter;
import ru.pelraro.fragments.view.ActionBar;

public class AllAppsPromoActivity extends AnalyticActivity implements AdapterView.OnItemClickListener {

    /**
     * Required: onCreate reads a Serializable Section under this key and uses it straight away for
     * the banners and the title.
     */
    public static final String sectionExtra = "adman_section";

    private AllAppsBannerAdapter adapter;
    /**
     * Back arrow for the top bar, routed to onBackPressed so that it behaves like the system back
     * key.
     */
    private ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adman_all_apps);

        ListView listView = (ListView) findViewById(R.id.listView);
        Section section = (Section) getIntent().getSerializableExtra(sectionExtra);
        adapter = new AllAppsBannerAdapter(section.getFallbackBanners(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.top_bar);
        actionBar.setLeftAction(backAction);
        actionBar.setTitle(section.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the same adapter that fills the list, so it maps directly to
        // the tapped banner.
        AdmanService.clickBanner(this, adapter.getBanner(position));
    }
}
