/*
 * Shows five horizontal video rows (news, report, market, product, montage), each a RecyclerView
 * with its own MediRecyclerViewAdapter, and fills them from ApiController when the view is
 * created. Each row has a title label and a "more" label that pushes a VideoTableFragment for that
 * row's VideoType. The product and montage rows also send filterId, both in their list request and
 * to the pushed table. The context captured in onAttach is read by getColor and by every load
 * callback. All five subscriptions go into one CompositeDisposable that is disposed in onDestroy.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class MediViewFragment extends RootFragment {
    private RecyclerView recyclerViewNews;
    private RecyclerView recyclerViewReport;
    private RecyclerView recyclerViewMarket;
    private RecyclerView recyclerViewProduct;
    private RecyclerView recyclerViewMontage;

    private MediRecyclerViewAdapter adapterNews;
    private MediRecyclerViewAdapter adapterReport;
    private MediRecyclerViewAdapter adapterMarket;
    private MediRecyclerViewAdapter adapterProduct;
    private MediRecyclerViewAdapter adapterMontage;

    /**
     * Set in onAttach and null before it; getColor, the request type strings and the error toasts
     * all read this field.
     */
    private Context context;

    /**
     * Collects the five row loads from each loadContent call; onDestroy disposes it, which also
     * cancels any load still in flight.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sent as the filter for the product and montage requests and handed to their
     * VideoTableFragment, so a row and its full table use the same filter; nothing in this class
     * changes it.
     */
    private String filterId = "all";
    /**
     * Passed as the count argument to all five loadVideoList calls.
     */
    private int itemsPerPage = 20;

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.kataloge1);
    }

    @Override
    public void initScreen() {
        // getRootParent may return null, in which case none of the parent's views are touched.
        Fragment fragment = getRootParent(this);
        if (fragment != null) {
            View view = fragment.getView();
            // This screen has no toolbar of its own, so it hides the parent's shared one;
            // OrganisationViewFragment.initScreen makes the same toolbar visible again.
            RelativeLayout layout = view.findViewById(R.id.toolbar);
            layout.setVisibility(View.GONE);

            TabLayout tabLayout = view.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    /**
     * Starts five independent requests whose callbacks run on the main thread in whatever order
     * they complete. Each success appends a section to its row's adapter, and each failure shows
     * its own toast, so with no connection up to five toasts appear. The adapters and
     * RecyclerViews must exist before this is called.
     */
    private void loadContent() {
        // News, report and market use the two-argument overload; product and montage use the
        // four-argument one with filterId and 0.
        Disposable newsLoad = ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_news), itemsPerPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adapterNews.addSection(result.body());
                    // Asks the row to lay out again now that its adapter holds the new section.
                    recyclerViewNews.requestLayout();
                }, error -> {
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        Disposable reportLoad = ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_report), itemsPerPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adapterReport.addSection(result.body());
                    recyclerViewReport.requestLayout();

                }, error -> {
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        Disposable marketLoad = ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_market), itemsPerPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adapterMarket.addSection(result.body());
                    recyclerViewMarket.requestLayout();

                }, error -> {
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        // filterId and 0 come before itemsPerPage in this overload.
        Disposable productLoad = ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_product), filterId, 0, itemsPerPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adapterProduct.addSection(result.body());
                    recyclerViewProduct.requestLayout();

                }, error -> {
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        Disposable montageLoad = ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_montage), filterId, 0, itemsPerPage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adapterMontage.addSection(result.body());
                    recyclerViewMontage.requestLayout();

                }, error -> {
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        // Registering after all subscribe calls is enough, because observeOn(mainThread) posts
        // every callback to a later turn of the main looper, after this method has returned.
        disposables.addAll(newsLoad, reportLoad, marketLoad, productLoad, montageLoad);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated layout id in the inherited currentContainer before inflating.
        currentContainer = R.layout.fragment_medi_view;
        View view = inflater.inflate(currentContainer, container, false);

        // This local shadows the field: the layout managers use the inflated view's context, while
        // the loads use the one from onAttach.
        Context context = view.getContext();
        // recycler_view1 to recycler_view5 hold news, report, market, product and montage in that
        // order; type1 to type5 and more1 to more5 follow the same order.
        recyclerViewNews = view.findViewById(R.id.recycler_view1);
        recyclerViewNews.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapterNews = new MediRecyclerViewAdapter(this, VideoType.News);
        recyclerViewNews.setAdapter(adapterNews);

        recyclerViewReport = view.findViewById(R.id.recycler_view2);
        recyclerViewReport.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapterReport = new MediRecyclerViewAdapter(this, VideoType.Report);
        recyclerViewReport.setAdapter(adapterReport);

        recyclerViewMarket = view.findViewById(R.id.recycler_view3);
        recyclerViewMarket.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapterMarket = new MediRecyclerViewAdapter(this, VideoType.Market);
        recyclerViewMarket.setAdapter(adapterMarket);

        recyclerViewProduct = view.findViewById(R.id.recycler_view4);
        recyclerViewProduct.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapterProduct = new MediRecyclerViewAdapter(this, VideoType.Product);
        recyclerViewProduct.setAdapter(adapterProduct);

        recyclerViewMontage = view.findViewById(R.id.recycler_view5);
        recyclerViewMontage.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapterMontage = new MediRecyclerViewAdapter(this, VideoType.Montage);
        recyclerViewMontage.setAdapter(adapterMontage);

        // Runs only after all five adapters are attached, since its callbacks write to them.
        loadContent();

        TextView type1 = view.findViewById(R.id.type1);
        type1.setText(getResources().getString(R.string.section_news));
        TextView type2 = view.findViewById(R.id.type2);
        type2.setText(getResources().getString(R.string.section_reportage));
        TextView type3 = view.findViewById(R.id.type3);
        type3.setText(getResources().getString(R.string.section_markt));
        TextView type4 = view.findViewById(R.id.type4);
        type4.setText(getResources().getString(R.string.section_produkte));
        TextView type5 = view.findViewById(R.id.type5);
        type5.setText(getResources().getString(R.string.section_montage));

        TextView more1 = view.findViewById(R.id.more1);
        more1.setText(getResources().getString(R.string.show_more));
        // The pushed table's title is section_nachrichten, while the row label above uses
        // section_news.
        more1.setOnClickListener(view1 -> {
            VideoTableFragment videoTableFragment = new VideoTableFragment();
            videoTableFragment.videoType = VideoType.News;
            videoTableFragment.setTitle(getResources().getString(R.string.section_nachrichten));
            pushFragment(videoTableFragment);
        });
        TextView more2 = view.findViewById(R.id.more2);
        more2.setText(getResources().getString(R.string.show_more));
        more2.setOnClickListener(view1 -> {
            VideoTableFragment videoTableFragment = new VideoTableFragment();
            videoTableFragment.videoType = VideoType.Report;
            videoTableFragment.setTitle(getResources().getString(R.string.section_reportage));
            pushFragment(videoTableFragment);
        });
        TextView more3 = view.findViewById(R.id.more3);
        more3.setText(getResources().getString(R.string.show_more));
        more3.setOnClickListener(view1 -> {
            VideoTableFragment videoTableFragment = new VideoTableFragment();
            videoTableFragment.videoType = VideoType.Market;
            videoTableFragment.setTitle(getResources().getString(R.string.section_markt));
            pushFragment(videoTableFragment);
        });
        TextView more4 = view.findViewById(R.id.more4);
        more4.setText(getResources().getString(R.string.show_more));
        more4.setOnClickListener(view1 -> {
            VideoTableFragment videoTableFragment = new VideoTableFragment();
            videoTableFragment.videoType = VideoType.Product;
            videoTableFragment.setTitle(getResources().getString(R.string.section_produkte));
            // The table gets the same filterId as the product row's own request.
            videoTableFragment.setFilterId(filterId);
            pushFragment(videoTableFragment);
        });
        TextView more5 = view.findViewById(R.id.more5);
        more5.setText(getResources().getString(R.string.show_more));
        more5.setOnClickListener(view1 -> {
            VideoTableFragment videoTableFragment = new VideoTableFragment();
            videoTableFragment.videoType = VideoType.Montage;
            videoTableFragment.setTitle(getResources().getString(R.string.section_montage));
            videoTableFragment.setFilterId(filterId);
            pushFragment(videoTableFragment);
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreateView can run again while the fragment lives, so loads started for earlier views
        // stay in this set until here.
        disposables.dispose();
    }
}
