/*
 * Binds a list of HistoryElement records to expandable cards in a RecyclerView. onCreateViewHolder
 * inflates a card, and onBindViewHolder fills it through HistoryItem.setOpenParams. It then
 * applies the element's stored clicked flag through setLogDetails, so a recycled card shows the
 * expanded or collapsed state of the element now bound to it. Tapping the expand icon flips that
 * flag on the list element itself, swaps the icon, and resizes the user image while showing or
 * hiding the detail rows. HistoryItem is an inner class and reads the adapter's context,
 * translation manager and decoded default image directly.
 */
package com.dormetor.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.dormetor.app.R;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.HistoryElement;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryItem> {

    /**
     * The items list
     */
    private final List<HistoryElement> mOpens;

    /**
     * The context
     */
    private final Context mContext;

    /**
     * The translation manager instance
     */
    private TranslationManager mTranslationManager;

    /**
     * The default user image
     */
    private final Bitmap defaultImage;

    /**
     * The default profile bitmap is decoded once here and reused for every card that has no server
     * image. The translation manager is fetched before mContext is assigned, so
     * getTranslationManager must work only from its argument.
     */
    public HistoryAdapter(List<HistoryElement> opens, Context context){
        mOpens = opens;
        defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user_profile);
        mTranslationManager = getTranslationManager(context);
        this.mContext = context;
    }

    /**
     * Get the translation manager
     * @param context The Application context
     * @return The translation manager instance
     */
    private TranslationManager getTranslationManager(Context context) {
        // Takes the shared TranslationManager instance on the first call; later calls return the
        // cached field.
        if(mTranslationManager == null){
            mTranslationManager = TranslationManager.getInstance(context);
        }

        return mTranslationManager;
    }

    /**
     * Handling the click event on the history element card
     * @param historyItem The history element item
     * @param pos position of the card in recycleview
     */
    private void onExpendHistoryElement(HistoryItem historyItem, int pos){
        // The expanded state is kept on the HistoryElement, not on the view holder, so it outlives
        // view recycling and onBindViewHolder can restore it.
        boolean isClicked = mOpens.get(pos).isClicked();
        historyItem.mDateTextView.getText();
        mOpens.get(pos).setClicked(!isClicked);
        // An expanded card shows the expand-less icon and a collapsed card shows the expand-more
        // icon. For example, tapping a collapsed card (isClicked false) expands it and sets the
        // expand-less icon.
        historyItem.
                getExpandViewIv().
                setImageResource(!isClicked ? R.drawable.ic_baseline_expand_less_24 : R.drawable.ic_baseline_expand_more_24);

        setLogDetails(historyItem, !isClicked);
    }

    /**
     * Shows or hides the log details of the history element
     * @param historyItem The history element itme
     * @param isClicked indicates if the history element card was expended by the user (clicked)
     */
    private void setLogDetails(HistoryItem historyItem, boolean isClicked){
        // The existing layout params object is edited and set back so the view lays out again.
        // Sizes go through Utils.dpToPx: 100 dp when expanded, 60 dp when collapsed.
        ViewGroup.LayoutParams layoutParams = historyItem.getUserImage().getLayoutParams();

        layoutParams.height = Utils.dpToPx(mContext, isClicked ? 100F : 60F);
        layoutParams.width = Utils.dpToPx(mContext, isClicked ? 100F : 60F);
        historyItem.getUserImage().setLayoutParams(layoutParams);
        // The reason, type and output rows and their labels are shown only when the card is
        // expanded. GONE removes them from layout, so a collapsed card also shrinks in height.
        historyItem.getReasonText().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getTypeText().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getOpenedOutput().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getReasonText().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getReason().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getTypeText().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getType().setVisibility(isClicked ? View.VISIBLE : View.GONE);
        historyItem.getOpenedOutput().setVisibility(isClicked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(HistoryItem holder, int position) {
        // A new listener is set on every bind and replaces the one left from the card's previous
        // item. It captures the position passed to this bind.
        holder.getExpandViewIv().setOnClickListener(view -> {
            onExpendHistoryElement(holder, position);
        });

        // Content is filled first, and then the stored expanded state is applied. This way the
        // image size and row visibility match this element rather than whatever the recycled view
        // last showed.
        holder.setOpenParams(mOpens.get(position));
        setLogDetails(holder, mOpens.get(position).isClicked());
    }

    @Override
    public HistoryItem onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
        View historyItem = inflater.inflate(R.layout.history_item_v3, parent, false);
        return new HistoryItem(historyItem);
    }

    @Override
    public int getItemCount() {
        return mOpens.size();
    }

    /**
     * Non-static so it can read the adapter's mContext, mTranslationManager and defaultImage. Each
     * view is looked up once in the constructor and kept in a final field for reuse across binds.
     */
    public class HistoryItem extends RecyclerView.ViewHolder{

        private final TextView mNameTextView;
        private final TextView mPhoneNumberTextView;
        private final TextView mDateTextView;
        private final TextView mOpenedOutput;
        private final ImageView mUserImage;
        private final ConstraintLayout mHistoryItemLayout;
        private final TextView mReason;
        private final TextView mType;
        private final TextView mReasonText;
        private final TextView mTypeText;
        private final ImageView mOpenedByImageView;
        private final ImageView mExpandViewIv;
        private final ImageView mOperationIv;
        /**
         * Copy of the element's clicked flag taken in setOpenParams; the expand handling reads and
         * writes the element, not this field.
         */
        private Boolean isClicked;
        /**
         * Serial of the bound element, set at the start of setOpenParams so that getOpenedByImage
         * can read it for type 2.
         */
        private String mSn;

        /**
         * Creating a history element card
         * @param itemView The history element view
         */
        public HistoryItem(View itemView){
            super(itemView);
            mNameTextView = itemView.findViewById(R.id.historyUserName);
            mPhoneNumberTextView = itemView.findViewById(R.id.phoneNumber);
            mDateTextView = itemView.findViewById(R.id.timeStamp);
            mOpenedOutput = itemView.findViewById(R.id.outputOpened);
            mUserImage = itemView.findViewById(R.id.userImage);
            mHistoryItemLayout = itemView.findViewById(R.id.historyElementLayout);
            mReason = itemView.findViewById(R.id.openReason);
            mType = itemView.findViewById(R.id.openType);
            mReasonText = itemView.findViewById(R.id.reasonText);
            mTypeText = itemView.findViewById(R.id.typeText);
            mOpenedByImageView = itemView.findViewById(R.id.openedByImageView);
            mExpandViewIv = itemView.findViewById(R.id.historyElementExpandIv);
            mOperationIv = itemView.findViewById(R.id.operationImageView);
        }

        /**
         * Fill User name based on user first name and las name from the history element object
         * @param u The history element object
         * @return The formatted user name
         */
        private String fillUserName(HistoryElement u){
            String namePrefix = u.getFirstname();
            String nameSuffix = u.getLastname();

            // A user id of "0" marks an entry with no known user. Such an entry shows its serial
            // instead, or the translated unknown_number text when the serial is also "0".
            if(u.getUserId().equalsIgnoreCase("0")){
                if(u.getSn().equalsIgnoreCase("0")){
                    return mTranslationManager.getTranslationString("unknown_number");
                } else {
                    return u.getSn();
                }
            }

            // Worked cases: first "Ann" and last "Lee" give "Ann Lee"; first "Ann" with an empty
            // last name gives "Ann"; an empty first name with last "Lee" gives "Lee"; both empty
            // give the user id.
            if(!TextUtils.isEmpty(namePrefix)){
                namePrefix = new StringBuilder(namePrefix).append(TextUtils.isEmpty(nameSuffix) ? "" : " " + nameSuffix).toString();
            }else{
                namePrefix = TextUtils.isEmpty(nameSuffix) ? u.getUserId() : nameSuffix;
            }

            return namePrefix;
        }

        /**
         * Reason codes fall into three icon groups. A code that is not listed clears the image and
         * tint.
         */
        private void setOperationImage(int reason){
            // Code 0 gets a green check icon; 1, 3 and 70 get a red cross; the other listed codes
            // get a red minus icon.
            switch(reason){
                case 0:
                    mOperationIv.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
                    mOperationIv.setColorFilter(Color.GREEN);
                    break;
                case 1:
                case 3:
                case 70:
                    mOperationIv.setImageResource(R.drawable.ic_baseline_highlight_off_24);
                    mOperationIv.setColorFilter(Color.RED);
                    break;
                case 2:
                case 4:
                case 10:
                case 11:
                case 12:
                case 15:
                case 20:
                case 21:
                case 22:
                case 23:
                    mOperationIv.setImageResource(R.drawable.ic_baseline_remove_circle_outline_24);
                    mOperationIv.setColorFilter(Color.RED);
                    break;
                default:
                    // Both the image and the filter are cleared because a recycled view would
                    // otherwise keep the previous item's icon and tint.
                    mOperationIv.setImageDrawable(null);
                    mOperationIv.clearColorFilter();
                    break;
            }
        }
        /**
         * Set history item params
         * @param log Contains history item detail
         */
        public void setOpenParams(HistoryElement log){
            // Must come before getOpenedByImage, which reads mSn for type 2.
            mSn             = log.getSn();
            mOpenedByImageView.setImageResource(getOpenedByImage(log.getType()));
            setOperationImage(log.getReason());
            isClicked       = log.isClicked();

            String outputOpenedString = log.getOperation();
            // "sr2", or any operation name ending in "2", maps to output 2, and everything else
            // maps to output 1. For example, "r2" gives output 2 and "sr1" gives output 1. A null
            // operation clears the text.
            if(outputOpenedString != null){
                boolean isR2Output = outputOpenedString.equalsIgnoreCase("sr2")
                        || outputOpenedString.endsWith("2");

                outputOpenedString = isR2Output ? mTranslationManager.getTranslationString("output_2") : mTranslationManager.getTranslationString("output_1");
                mOpenedOutput.setText(outputOpenedString);
            } else {
                mOpenedOutput.setText("");
            }
            mTypeText.setText("\u200E" + mTranslationManager.getTranslationString("via"));
            mReasonText.setText("\u200E" + mTranslationManager.getTranslationString("status"));
            mNameTextView.setText("\u200E" + fillUserName(log));

            String phoneNumber;
            // The second line shows the user id, or the translated unknown_number text when the id
            // is "0".
            if(log.getUserId().equalsIgnoreCase("0")){
                phoneNumber = mTranslationManager.getTranslationString("unknown_number");
            } else {
                phoneNumber = log.getUserId();
            }
            mPhoneNumberTextView.setText(phoneNumber);
            mPhoneNumberTextView.setVisibility(View.VISIBLE);

            // A recycled view can still hold a spinning progress placeholder from an earlier load.
            // Stopping it first keeps that animation from running on.
            if(mUserImage.getDrawable() instanceof CircularProgressDrawable){
                ((CircularProgressDrawable) mUserImage.getDrawable()).stop();
            }
            // getImage returns a Boolean, so it is null-checked first. Null or false falls back to
            // the local default bitmap.
            if(log.getImage() != null && log.getImage()) {
                log.getUserId();
                // The request URL carries the user id and the stored token as query parameters,
                // and SharedConstants.serverUrl builds the final address from it.
                Integer tokenType= SharedUtils.getTokenType(mContext);
                String token    = SharedUtils.getToken(mContext, tokenType);
                String imageUrl = SharedConstants.serverUrl("https://api1.gate-service.example/v1/bt/user/image?id="+ log.getUserId() + "&bt_token=" + token);

                // A circular spinner in the app colours is the placeholder while the image loads.
                // The listener stops it on both success and failure. Returning false lets Glide
                // still put the result or error on the view, circle cropped and cached on disk.
                CircularProgressDrawable progress = new CircularProgressDrawable(mContext);
                progress.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.colorPrimary), ContextCompat.getColor(mContext, R.color.colorPrimaryDark), ContextCompat.getColor(mContext, R.color.colorAccent));
                progress.setStrokeWidth(5F);
                progress.setCenterRadius(30F);
                progress.start();
                Glide.with(mContext).asBitmap().load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop()).placeholder(progress).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        progress.stop();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        progress.stop();
                        return false;
                    }
                }).into(this.mUserImage);
            } else {
                // The local default bitmap also goes through Glide. That way it is circle cropped
                // like server images and takes the place of any earlier request on this view.
                Glide.with(mContext).asBitmap().load(defaultImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop()).into(this.mUserImage);
            }

            // Utils turns the numeric reason, and the type together with the serial, into
            // translation keys, which the translation manager turns into display text.
            mReason.setText(mTranslationManager.getTranslationString(Utils.getLogReasonString(log.getReason())));
            mType.setText(mTranslationManager.getTranslationString(Utils.getLogTypeString(log.getType(), log.getSn())));

            try {
                // log.getTime() holds seconds, so it is multiplied by 1000 for the millisecond
                // Date; for example 60 gives 60000 ms. The pattern uses the device's default time
                // zone and locale. On any exception the trace is printed and the date text is not
                // changed.
                DateFormat logDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date(log.getTime().longValue() * 1000L);

                mDateTextView.setText(logDate.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Get the drawable image id by the open type
         * @param type the opened type
         * @return the drawable image id
         */
        private int getOpenedByImage(int type) {
            // For type 2, a serial starting with "9" picks the car icon and any other serial picks
            // the remote icon. Type 0 and any unlisted type get the smartphone icon.
            switch(type){
                case 1:
                    return R.drawable.ic_baseline_phone_24;
                case 2:
                    return mSn != null && mSn.startsWith("9") ? R.drawable.ic_car_connected : R.drawable.ic_remote;
                case 110:
                    return R.drawable.ic_siri;
                case 3:
                    return R.drawable.ic_icons8_rfid_tag;
                case 102:
                    return R.drawable.ic_google_home;
                case 103:
                    return R.drawable.ic_google_assistant;
                case 4:
                    return R.drawable.ic_baseline_textsms_24;
                case 5:
                    return R.drawable.ic_input;
                case 6:
                    return R.drawable.ic_clock;
                case 7:
                    return R.drawable.ic_reason_wiegand;
                case 120:
                    return  R.drawable.ic_baseline_password_24;
                case 0:
                default:
                    return R.drawable.ic_smartphone;
            }
        }

        public Boolean getClicked() {
            return isClicked;
        }

        public ImageView getExpandViewIv() {
            return mExpandViewIv;
        }

        public ConstraintLayout getHistoryItemLayout() {
            return mHistoryItemLayout;
        }

        public TextView getOpenedOutput() {
            return mOpenedOutput;
        }

        public TextView getReason() {
            return mReason;
        }

        public TextView getReasonText() {
            return mReasonText;
        }

        public TextView getType() {
            return mType;
        }

        public TextView getTypeText() {
            return mTypeText;
        }

        public ImageView getUserImage() {
            return mUserImage;
        }

        /**
         * Changes only this holder's copy; the element's flag, which binding restores from, is
         * left as it is.
         */
        public void setClicked(Boolean clicked) {
            isClicked = clicked;
        }
    }
}
