/*
 * Shows up to nine photo thumbnails in three rows, ll1 to ll3, using the image slots iv1 to iv9,
 * and loads each photo's file URL into a slot with a shared placeholder drawable. setPhotos keeps
 * no state between calls. It first resets the rows, then picks a fixed arrangement from the list
 * size: it shows only the rows and slots that arrangement needs, loads the URLs in list order and
 * ends by requesting a layout pass. Counts of one to three use one row, four to six use two, and
 * seven or more use all three.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beans.PostFileBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

import java.util.ArrayList;

/**
 *显示多图
 *
 */

public class ShowMorePhotosView extends LinearLayout {



    public ShowMorePhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.show_more_photos_view, this);
    }

    public void setPhotos(ArrayList<PostFileBean> photosList){
        // The size is read once. Changing the list later does not update the grid until setPhotos
        // runs again.
        final int count=photosList.size();
        LinearLayout ll1= (LinearLayout) findViewById(R.id.ll1);
        // Every call starts with the first row visible and the other two gone, because the same
        // view can be filled again with a list of a different size; each branch below turns on
        // only the rows it needs.
        ll1.setVisibility(VISIBLE);
        final LinearLayout ll2= (LinearLayout) findViewById(R.id.ll2);
        ll2.setVisibility(GONE);
        final LinearLayout ll3= (LinearLayout) findViewById(R.id.ll3);
        ll3.setVisibility(GONE);
        // All nine slots are looked up on each call; which of them are used depends on count.
        ImageView iv1= (ImageView) findViewById(R.id.iv1);
        ImageView iv2= (ImageView) findViewById(R.id.iv2);
        ImageView iv3= (ImageView) findViewById(R.id.iv3);
        ImageView iv4= (ImageView) findViewById(R.id.iv4);
        ImageView iv5= (ImageView) findViewById(R.id.iv5);
        ImageView iv6= (ImageView) findViewById(R.id.iv6);
        ImageView iv7= (ImageView) findViewById(R.id.iv7);
        ImageView iv8= (ImageView) findViewById(R.id.iv8);
        ImageView iv9= (ImageView) findViewById(R.id.iv9);
        // One photo: only iv1 is shown. iv4 to iv9 keep whatever visibility an earlier call gave
        // them, which has no effect while ll2 and ll3 are gone.
        if(count==1){
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(GONE);
            iv3.setVisibility(GONE);
            // In every branch each load passes the application context and the same
            // default_bg_ratio_1 placeholder, and index 0 of the list always goes to iv1.
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
        }else if(count==2){
            // Two photos go to iv1 and iv2. iv3 is set GONE, so it takes no space.
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(GONE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
        }else if(count==3){
            // Three photos go to iv1, iv2 and iv3; the second and third rows stay gone from the
            // reset above.
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);


        }else if(count==4){
            // Four photos are split two and two rather than three and one. Photos 0 and 1 go to
            // iv1 and iv2, and photos 2 and 3 skip iv3 and go to iv4 and iv5, with iv3 and iv6
            // gone.
            ll2.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(GONE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(GONE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv5);
        }else if (count == 5) {
            // Five photos: indices 0 to 2 go to iv1 to iv3 and indices 3 and 4 go to iv4 and iv5,
            // with iv6 gone and ll3 still hidden.
            ll2.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(GONE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(4).getFile_url(), iv5);
        } else if (count == 6) {
            // Six photos fill iv1 to iv6 in order, with ll2 shown and ll3 still gone.
            ll2.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(VISIBLE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(4).getFile_url(), iv5);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(5).getFile_url(), iv6);
        } else if (count == 7) {
            // Seven photos use all three rows. The two unused slots, iv8 and iv9, are set
            // INVISIBLE rather than GONE, so they still take up their space in the view.
            ll2.setVisibility(VISIBLE);
            ll3.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(VISIBLE);
            iv7.setVisibility(VISIBLE);
            iv8.setVisibility(View.INVISIBLE);
            iv9.setVisibility(View.INVISIBLE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(4).getFile_url(), iv5);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(5).getFile_url(), iv6);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(6).getFile_url(), iv7);
        } else if (count == 8) {
            // Eight photos fill iv1 to iv8 in order; only iv9 is left INVISIBLE, so its space is
            // kept.
            ll2.setVisibility(VISIBLE);
            ll3.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(VISIBLE);
            iv7.setVisibility(VISIBLE);
            iv8.setVisibility(VISIBLE);
            iv9.setVisibility(View.INVISIBLE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(4).getFile_url(), iv5);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(5).getFile_url(), iv6);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(6).getFile_url(), iv7);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(7).getFile_url(), iv8);
        } else {
            // Reached for nine or more photos and also for an empty list. All nine slots are shown
            // and filled from indices 0 to 8, so an empty list throws IndexOutOfBoundsException at
            // get(0), and any photos after index 8 are not shown.
            ll2.setVisibility(VISIBLE);
            ll3.setVisibility(VISIBLE);
            iv1.setVisibility(VISIBLE);
            iv2.setVisibility(VISIBLE);
            iv3.setVisibility(VISIBLE);
            iv4.setVisibility(VISIBLE);
            iv5.setVisibility(VISIBLE);
            iv6.setVisibility(VISIBLE);
            iv7.setVisibility(VISIBLE);
            iv8.setVisibility(VISIBLE);
            iv9.setVisibility(VISIBLE);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(0).getFile_url(), iv1);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(1).getFile_url(), iv2);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(2).getFile_url(), iv3);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(3).getFile_url(), iv4);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(4).getFile_url(), iv5);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(5).getFile_url(), iv6);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(6).getFile_url(), iv7);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(7).getFile_url(), iv8);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                    photosList.get(8).getFile_url(), iv9);
        }
        // Requests a new measure and layout pass once all the visibility changes and loads have
        // been issued.
        requestLayout();
    }

}
