/*
 * Drives the main menu grid. A fixed list of nine entries, each with a title, an icon and an
 * accent colour, is bound into cells, and tapping a cell opens that section. The list index links
 * binding and clicks: the first four rows get a play badge, and the click switch maps each index
 * to the fragment pushed onto the given RootFragment, except index 4, which starts
 * CatalogActivity. The accent colour fills the cell's colour button and, at ten percent of its
 * alpha, the play background.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    /**
     * Navigation target for every menu entry except the catalog; it also supplies the activity
     * whose assets hold the play font.
     */
    private final RootFragment container;
    private final Context mContext;

    /**
     * Filled once in the constructor and not changed afterwards, so its order must stay in step
     * with the position checks in onBindViewHolder and the case numbers in the click switch.
     */
    private final List<Item> items = new ArrayList<>();

    public MainMenuAdapter(Context ctx, RootFragment container) {
        items.add(new Item(ctx.getResources().getString(R.string.section_montage), R.drawable.btn_montage, R.color.montage1));
        items.add(new Item(ctx.getResources().getString(R.string.section_produkte), R.drawable.btn_produkte, R.color.produkte1));
        items.add(new Item(ctx.getResources().getString(R.string.section_reportage), R.drawable.btn_reportage, R.color.reportage1));
        items.add(new Item(ctx.getResources().getString(R.string.section_nachrichten), R.drawable.btn_nachrichten, R.color.nachrichten1));
        items.add(new Item(ctx.getResources().getString(R.string.section_kataloge), R.drawable.btn_produktkataloge, R.color.kataloge1));
        items.add(new Item(ctx.getResources().getString(R.string.section_standorte), R.drawable.btn_abhollager_standorte, R.color.abhollager1));
        items.add(new Item(ctx.getResources().getString(R.string.section_push), R.drawable.btn_push_news, R.color.push1));
        items.add(new Item(ctx.getResources().getString(R.string.section_hotlines), R.drawable.btn_hersteller_hotlines, R.color.partner1));
        items.add(new Item(ctx.getResources().getString(R.string.section_imbiss_finder), R.drawable.btn_imbissfinder, R.color.imbiss1));
        this.container = container;
        mContext = ctx;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_main_menu_cell, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue; for an opaque colour and ratio
     * 0.1, alpha becomes round(255 × 0.1) = round(25.5) = 26.
     */
    private int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mImageView.setImageResource(items.get(position).drawableId);
        holder.mTitleView.setText(items.get(position).name);
        holder.mImageButton.setBackgroundColor(ContextCompat.getColor(mContext, items.get(position).color));
        holder.mPlayBackground.setBackgroundColor(getColorWithAlpha(ContextCompat.getColor(mContext, items.get(position).color), 0.1f));

        // Rows 0 to 3 show the play box with the glyph "a" in the app font, tinted in the row
        // colour. Other rows hide the box and clear the text, because a recycled holder may still
        // carry the badge from an earlier row.
        if (position == 0 || position == 1 || position == 2 || position == 3) {
            // Needs the container fragment to be attached, since the font is read from its
            // activity's assets; the typeface is loaded again on each bind of these rows.
            Typeface mFont = Typeface.createFromAsset(container.getActivity().getAssets(),  "fonts/shk-tv-app.ttf");
            holder.mPlayView.setTypeface(mFont);

            holder.mPlayView.setTextColor(ContextCompat.getColor(mContext, items.get(position).color));
            holder.mPlayView.setText("a");
            holder.mBoxPlay.setVisibility(View.VISIBLE);
        } else {
            holder.mBoxPlay.setVisibility(View.GONE);
            holder.mPlayView.setText(null);
        }

        // The listener reads getAdapterPosition at click time rather than the bound position, so
        // it follows the holder if it moves; NO_POSITION (-1) falls to the default case and does
        // nothing.
        holder.mView.setOnClickListener(view -> {
            switch (holder.getAdapterPosition()){
                case 0:
                    ProducerViewFragment prodfragment = new ProducerViewFragment();
                    prodfragment.setTitle(mContext.getResources().getString(R.string.section_montage));
                    container.pushFragment(prodfragment);
                    break;
                case 1:
                    ProductViewFragment fragment = new ProductViewFragment();
                    fragment.setTitle(mContext.getResources().getString(R.string.section_produkte));
                    container.pushFragment(fragment);
                    break;
                case 2:
                    VideoTableFragment videoFragmentRep = new VideoTableFragment();
                    videoFragmentRep.setTitle(mContext.getResources().getString(R.string.section_reportage));
                    // Both video sections reuse VideoTableFragment, and only videoType, set before
                    // the push, tells the Report screen from the News_n_Market one.
                    videoFragmentRep.videoType = VideoType.Report;
                    container.pushFragment(videoFragmentRep);
                    break;
                case 3:
                    VideoTableFragment videoFragment = new VideoTableFragment();
                    videoFragment.setTitle(mContext.getResources().getString(R.string.section_nachrichten));
                    videoFragment.videoType = VideoType.News_n_Market;
                    container.pushFragment(videoFragment);
                    break;
                // The catalog is a separate activity started from mContext rather than a fragment
                // pushed into the container.
                case 4:
                    Intent intent = new Intent(mContext, CatalogActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 5:
                    LocationViewFragment locationfragment = new LocationViewFragment();
                    // The title comes from standorte_all, not from the section_standorte string
                    // shown in the menu cell.
                    locationfragment.setTitle(mContext.getResources().getString(R.string.standorte_all));
                    container.pushFragment(locationfragment);
                    break;
                case 6:
                    FeedViewFragment feedFragment = new FeedViewFragment();
                    feedFragment.setTitle(mContext.getResources().getString(R.string.section_push));
                    container.pushFragment(feedFragment);
                    break;
                case 7:
                    HotlineViewFragment hotlinefragment = new HotlineViewFragment();
                    hotlinefragment.setTitle(mContext.getResources().getString(R.string.section_hotlines));
                    container.pushFragment(hotlinefragment);
                    break;
                case 8:
                    PoiViewFragment poifragment = new PoiViewFragment();
                    poifragment.setTitle(mContext.getResources().getString(R.string.section_imbiss_finder));
                    container.pushFragment(poifragment);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static so it can read mContext for the display metrics; each cell view is looked up
     * once, when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleView;
        public final TextView mPlayView;
        public final ImageButton mImageButton;
        public final RelativeLayout mPlayBackground;
        public final SquareCardView mBoxPlay;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.picture);
            mTitleView = view.findViewById(R.id.text);
            mImageButton = view.findViewById(R.id.color);
            mPlayBackground = view.findViewById(R.id.colorPlay);
            mBoxPlay = view.findViewById(R.id.boxPlay);


            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int width = dm.widthPixels;

            // widthPixels counts raw pixels, so on screens narrower than 400 px the title shrinks
            // to 10 sp; this runs once per holder, not on every bind.
            if (width < 400) {
                mTitleView.setTextSize(10);
            }

            mPlayView = view.findViewById(R.id.play);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Immutable menu entry; drawableId and color are resource ids, and the colour is only resolved
     * at bind time through ContextCompat.getColor.
     */
    private static class Item {

        public final String name;
        public final int drawableId;
        public final int color;

        Item(String name, int drawableId, int color) {
            this.name = name;
            this.drawableId = drawableId;
            this.color = color;
        }
    }
}
