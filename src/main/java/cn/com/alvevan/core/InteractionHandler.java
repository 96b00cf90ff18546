/*
 * Singleton hub that routes UI events between the main activity, the third-layer activity and the
 * tab, thumbnail and favorites views, each of which must be registered through its setter before
 * events arrive. openPortal decides whether a portal opens a nested third-layer screen or a web
 * view. It asks the remote CatalogService when connected and reads the locally stored tab
 * otherwise, and when offline with no downloaded copy it only shows a toast. Before it starts the
 * web view it snapshots the current screen into a bitmap, which popMainViewBitmap hands out once.
 * isShowingThirdLayer records whether the third layer is open, and exitThirdLayer resets it.
 */
package cn.com.alvevan.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.alvevan.MainViewActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.ThirdLayerActivity;
import cn.com.alvevan.WebViewActivity;
import cn.com.alvevan.views.FavoritesView;
import cn.com.alvevan.views.TabsView;
import cn.com.alvevan.views.ThumbsView;
import cn.com.alvevan.views.VerticalThumbsView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionHandler {

    /**
     * Created eagerly, so getInstance never returns null. The activities and views it uses stay
     * null until their setters run.
     */
    private static InteractionHandler instance = new InteractionHandler();

    /**
     * Set when openPortal starts ThirdLayerActivity and cleared only by exitThirdLayer. It chooses
     * which activity launches the web view and whether refreshThumb also updates the third-layer
     * list.
     */
    private boolean isShowingThirdLayer = false;

    private MainViewActivity mainViewActivity;
    private ThirdLayerActivity thirdLayerActivity;
    private TabsView tabsView;
    private ThumbsView thumbsView;
    private FavoritesView favoriteView;

    /**
     * A snapshot of the screen being left, taken in openPortal just before WebViewActivity starts.
     */
    private Bitmap mainViewBitmap;

    /**
     * Returns the bitmap and clears the field in finally, so a second call returns null and the
     * handler no longer holds the image.
     */
    public Bitmap popMainViewBitmap() {
        try {
            return mainViewBitmap;
        } finally {
            mainViewBitmap = null;
        }
    }


    private InteractionHandler() {
    }

    public static InteractionHandler getInstance() {
        return instance;
    }

    public void setMainViewActivity(MainViewActivity mainViewActivity) {
        this.mainViewActivity = mainViewActivity;
    }

    public MainViewActivity getMainViewActivity() {
        return mainViewActivity;
    }

    public void setThirdLayerActivity(ThirdLayerActivity thirdLayerActivity) {
        this.thirdLayerActivity = thirdLayerActivity;
    }

    public void setFavoritesView(FavoritesView favoritesView) {
        this.favoriteView = favoritesView;
    }

    public void setTabsView(TabsView tabsView) {
        this.tabsView = tabsView;
    }

    public void setThumbsView(ThumbsView thumbsView) {
        this.thumbsView = thumbsView;
    }

    /**
     * 当点击主视图顶层标签事件时调用该方法
     *
     * @param id    ID
     * @param alias ALIAS
     */
    public void tabSelected(String id, String alias) {
        // alias is not used here; only id reaches the thumbnails view.
        thumbsView.loadThumbs(id);
    }


    /**
     * 当点击某个门户时调用该方法
     */
    public void openPortal(String id, String alias) {
        // While offline content is downloading, the call does nothing at all.
        if (mainViewActivity.getOffline() != Constants.OFFLINE_DOWNLOADING) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Config.getInstance()
                    .getCurrentContext());
            // hasChild stays false unless the setting is on and a lookup succeeds, so any failure
            // below falls through to opening the portal directly.
            boolean hasChild = false;
            boolean showThirdLayer = prefs.getBoolean("showThirdLayer", Constants.DEFAULT_SHOWTHIRDLAYER);
            if (showThirdLayer) {
                // When connected, the server's catalog entry decides. An IOException, a
                // JSONException or a retCode other than 0 leaves hasChild false.
                if (Connector.getInstance().isConnected()) {
                    try {
                        InvokeResult ret = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", new Object[]{id});
                        if (ret != null && ret.isSucceed()) {
                            JSONObject obj = (JSONObject) ret.getResult();
                            if (obj != null) {
                                hasChild = obj.getBoolean("hasChild");
                            }
                        }
                    } catch (IOException e) {

                    } catch (JSONException e) {

                    }
                } else {
                    try {
                        // When not connected, the locally stored tab supplies hasChild, and a JSON
                        // error leaves it false.
                        JSONObject obj = Config.getInstance().getTabById(id);
                        hasChild = obj.getBoolean("hasChild");
                    } catch (JSONException e) {

                    }
                }

            }
            // While a third layer is already showing, a portal with children opens as a web view
            // instead of stacking another third layer. For example, hasChild true with
            // isShowingThirdLayer true takes the else branch.
            if (hasChild && showThirdLayer && !isShowingThirdLayer) {
                Intent i = new Intent(mainViewActivity, ThirdLayerActivity.class);
                i.putExtra("id", id);
                mainViewActivity.startActivity(i);
                mainViewActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                isShowingThirdLayer = true;
            } else {
                // Opening without a connection needs a downloaded copy at offline/<id> under the
                // files directory. Without one, only a toast is shown.
                if (!Connector.getInstance().isConnected()
                        && !(new File(Utility.getFilesDir(), "offline/" + id)).exists()) {
                    String text = Config.getInstance().getCurrentContext().getString(R.string.MUST_CONNECT_SERVER_CAN_OPEN_THIS_PAGE);
                    Toast.makeText(mainViewActivity, text, Toast.LENGTH_SHORT).show();
                } else {
                    // Launches from whichever activity is on top, and first snapshots that
                    // activity's mainViewRoot so the bitmap is ready when the web view starts.
                    if (isShowingThirdLayer) {
                        Intent i = new Intent(thirdLayerActivity, WebViewActivity.class);
                        i.putExtra("id", id);
                        i.putExtra("alias", alias);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);// 去掉Activity切换动画
                        LinearLayout root = (LinearLayout) thirdLayerActivity.findViewById(R.id.mainViewRoot);
                        mainViewBitmap = Config.getInstance().loadBitmapFromView(root);//Bitmap对象
                        thirdLayerActivity.startActivity(i);
                    } else {
                        Intent i = new Intent(mainViewActivity, WebViewActivity.class);
                        i.putExtra("id", id);
                        i.putExtra("alias", alias);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        LinearLayout root = (LinearLayout) mainViewActivity.findViewById(R.id.mainViewRoot);
                        mainViewBitmap = Config.getInstance().loadBitmapFromView(root);//Bitmap对象
                        mainViewActivity.startActivity(i);
                    }
                }

            }
        }
    }


    /**
     * Clearing the flag lets the next portal with children open a third layer again, and it stops
     * refreshThumb from touching the third-layer view.
     */
    public void exitThirdLayer() {
        this.isShowingThirdLayer = false;
    }

    /**
     * 当把某个门户收藏到空闲区域时调用该方法
     *
     * @param id    ID
     * @param alias ALIAS
     */
    public void addFavorite(String id, String alias) {

        // The favorite is stored first and the view reloaded afterwards, so the reload shows the
        // new entry.
        Config.getInstance().addFavorite(id, alias);
        favoriteView.loadFavorites();

        String text = Config.getInstance().getCurrentContext().getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
        Toast.makeText(Config.getInstance().getCurrentContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 移除已收藏条目
     *
     * @param id ID
     */
    public void removeFavorite(String id) {
        Config.getInstance().removeFavorite(id);
        favoriteView.loadFavorites();
    }

    /**
     * 设置指定位置的收藏条目
     */
    public void setFavorite(int index, String id, String alias) {
        // index is passed to Config unchanged, and the favorites view is then reloaded from
        // Config.
        Config.getInstance().setFavorite(index, id, alias);
        favoriteView.loadFavorites();

        String text = Config.getInstance().getCurrentContext().getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
        Toast.makeText(Config.getInstance().getCurrentContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the thumbnail in the favorites and thumbnails views. The third-layer list is
     * looked up only while the flag is set.
     */
    public void refreshThumb(String id) {
        favoriteView.refreshThumb(id);
        thumbsView.refreshThumb(id);
        if (isShowingThirdLayer) {
            ((VerticalThumbsView) thirdLayerActivity.findViewById(R.id.thirdThumbsView)).refreshThumb(id);
        }
    }

    /**
     * Drag handling is delegated, and the result is whatever the favorites view returns for that
     * point and view.
     */
    public boolean thumbDragOver(int x, int y, View v) {
        return favoriteView.thumbDragOver(x, y, v);
    }

    public boolean thumbDrop(int x, int y, View v) {
        return favoriteView.thumbDrop(x, y, v);
    }

    public void showSearch(String string) {
        // The number of matching thumbnails is passed on so the tabs view can show the search
        // result count.
        int count = thumbsView.loadSearchThumbs(string);
        tabsView.showSearchResult(count);
    }

    /**
     * 清空搜索条件，加载所有门户
     */
    public void clearSearch() {
        tabsView.loadTabs();
    }

}
