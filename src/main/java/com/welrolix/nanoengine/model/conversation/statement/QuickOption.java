/*
 * Models one selectable option in a conversation statement: its text, type, kind and an optional
 * url, phone number, postback or channel. The four string-constant annotations limit the values
 * callers pass for type, kind and getData keys. Options of kind "channel" resolve their NRChannel
 * lazily from the postback through Channels.deserialize. That channel decides the result of
 * isEnabled and supplies the text when text is empty. internalData serves two uses:
 * getPostbackKind fills it from the postback and caches it, while getState returns it directly for
 * feedback options.
 */
package com.welrolix.nanoengine.model.conversation.statement;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.welrolix.nanoengine.model.Channels;
import com.welrolix.nanoengine.model.NRChannel;
import com.welrolix.nanoengine.model.coremodel.ChannelsBase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class QuickOption extends ChannelsBase{

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            OptionKind.KindQuickOption,
            OptionKind.KindPersistent,
            OptionKind.KindInlineChoice,
            OptionKind.KindFeedback,
            OptionKind.KindChannel,
            OptionKind.None})
    public @interface OptionKind {
        // KindQuickOption and KindPersistent have the same value "other", so comparing kinds
        // cannot tell them apart.
        String KindQuickOption = "other";
        String KindPersistent = "other";
        String KindInlineChoice = "inlineChoice";
        String KindFeedback = "feedback";
        String None = "none";
        String KindChannel = "channel";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            OptionType.TypeWelcome,
            OptionType.TypePhoneNumber,
            OptionType.TypePostback,
            OptionType.TypeUrl,
            OptionType.TypeFeedback
    })
    public @interface OptionType {
        String TypeWelcome = "welcome";
        String TypeFeedback = "feedback_state";
        String TypePostback = "postback";
        String TypePhoneNumber = "clickToCall";
        String TypeUrl = "url";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            DataKey.PostbackKind,
            DataKey.State
    })
    public @interface DataKey {
        String PostbackKind = "postback";
        String State = "state";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            StateKind.StateFeedback})
    public @interface StateKind {
        String StateFeedback = "feedback";
    }

    private NRChannel nrChannel;

    private String kind;
    /**
     * Defaults to empty, so getText falls back to the channel's text unless a constructor or
     * setText supplies text.
     */
    private String text = "";
    private String url;
    private String phoneNumber;
    private String postback;
    private String type;
    /**
     * Holds either a cached postback kind or a feedback state. The four-argument constructor can
     * seed it; for example, FaqDataResponse passes "article".
     */
    private String internalData;

    public QuickOption(){

    }

    /**
     * Channel options start with empty text and no postback, so getText reads the channel's text.
     */
    public QuickOption(NRChannel nrChannel, @OptionType String type) {

        this.nrChannel = nrChannel;
        this.kind = OptionKind.KindChannel;
        this.type = type;
    }

    public QuickOption(String text, @OptionType String type, @OptionKind String kind, String internalData) {
        this.text = text;
        this.type = type;
        this.kind = kind;
        this.internalData = internalData;
    }

    public QuickOption(String text, @OptionType String type, @OptionKind String kind) {

        this(text, type, kind, null);
    }

    @Override
    public boolean isEnabled(@NonNull Map<Integer, Boolean> enabledChannels) {

        // Options of any other kind are enabled.
        if(getKind().equals(OptionKind.KindChannel)) {
            NRChannel channel = getNRchannel();
            // A missing channel counts as Channels.None, which is never looked up in the map.
            int id = channel != null ? channel.getChannelType() : Channels.None;
            // Example: a channel whose type maps to false returns false; a type that is not in the
            // map falls through to true.
            if(id != Channels.None && enabledChannels.containsKey(id)) {
                return enabledChannels.get(id);
            }
        }

        return true;
    }

    public String getData(@NonNull @DataKey String key){

        // Unknown keys return null. A null key throws here because a switch on a null String
        // throws.
        switch (key){
            case DataKey.PostbackKind: return getPostbackKind();
            case DataKey.State: return getState();
        }
        return null;
    }

    private String getPostbackKind(){

        if (postback == null) return null;

        // Computed at most once. A value seeded by the constructor, or an earlier result, is
        // returned even after setPostback changes the postback.
        if (internalData == null)
            internalData = PostbackKt.postbackKind(postback);

        return internalData;
    }

    private String getState() {

        // Only options of the feedback type expose a state; the others return null.
        if (!type.equals(OptionType.TypeFeedback)) return null;

        return internalData;
    }

    public NRChannel getNRchannel() {

        String kind = getKind();

        if(kind != null && kind.equals(OptionKind.KindChannel)) {

            try {
                // Caches the first non-null result. A null result or a thrown exception leaves
                // nrChannel null, so the next call tries again.
                if (nrChannel == null) {
                    nrChannel = Channels.deserialize(getPostback());
                }
                return nrChannel;

            } catch (Exception e) {
                Log.d("channelCastExeption", String.valueOf(e.getMessage()));
            }
        }

        return null;
    }

    public String getPostback() {
        return postback;
    }

    public void setPostback(@OptionType String postback) {
        this.postback = postback;
    }
    @Override
    public String getText() {
        // Falls back to the channel's text only when text is null or empty and a channel resolves;
        // otherwise it returns text, which may be empty.
        if(TextUtils.isEmpty(text)) {

            NRChannel nrChannel = getNRchannel();
            if(nrChannel != null) {

                return nrChannel.getText();
            }
        }

        return text;
    }

    @OptionType
    public String getType() {
        return type;
    }
    public String getKind() {
        return kind;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public long getArticleId(){
        // The article id comes from PostbackKt.getArticleId applied to the current postback.
        return PostbackKt.getArticleId(postback);
    }
}
