/*
 * Hosts a chat conversation in a RecyclerView. The list is built once a ChatUIProvider and a
 * UIConfigurationProvider have been set; it then pages in stored history from a ChatHistoryHandler
 * and appends live elements pushed through the ChatDelegate. Outside code drives the screen
 * through the ChatUIDelegate from getChatDelegate, which holds the fragment weakly and forwards
 * element injection, updates, removal, components, dialogs and fragments. Events leave through a
 * softly held EventListener and enter the ChatHandler, while one NotificationsDispatcher fans
 * notifications out to registered elements, components and the broadcast receiver. The UI provider
 * must be set before onCreateView, which otherwise builds no chat, and initChatRecycler reads the
 * configuration provider directly.
 */
package com.welrolix.convesationui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.garrilio.core.ActionRequestEvent;
import com.garrilio.core.ErrorEvent;
import com.garrilio.core.StateEvent;
import com.welrolix.accessibility.voice.engines.textToSpeech.TTSEngine;
import com.welrolix.convesationui.abstractViewsAndListeners.ScrollableView;
import com.welrolix.convesationui.adapter.ChatRecyclerAdapter;
import com.welrolix.convesationui.adapter.StickyHeaderChatAdapter;
import com.welrolix.convesationui.databinding.FragmentNrconversationBinding;
import com.welrolix.convesationui.structure.CmpEvent;
import com.welrolix.convesationui.structure.FeaturePermission;
import com.welrolix.convesationui.structure.PermissionRequest;
import com.welrolix.convesationui.structure.UItilityKt;
import com.welrolix.convesationui.structure.UiConfigurations;
import com.welrolix.convesationui.structure.components.ChatComponent;
import com.welrolix.convesationui.structure.components.ComponentKt;
import com.welrolix.convesationui.structure.components.ReadRequest;
import com.welrolix.convesationui.structure.components.TTSCmp;
import com.welrolix.convesationui.structure.components.TTSConfig;
import com.welrolix.convesationui.structure.components.TTSReadAlterProvider;
import com.welrolix.convesationui.structure.elements.ChatElement;
import com.welrolix.convesationui.structure.elements.ContentChatElement;
import com.welrolix.convesationui.structure.elements.QuickOptionsElement;
import com.welrolix.convesationui.structure.elements.StorableChatElement;
import com.welrolix.convesationui.structure.factory.ChatElementFactory;
import com.welrolix.convesationui.structure.handlers.ChatDelegate;
import com.welrolix.convesationui.structure.handlers.ChatHandler;
import com.welrolix.convesationui.structure.history.ChatHistoryHandler;
import com.welrolix.convesationui.structure.history.HistoryCompletion;
import com.welrolix.convesationui.structure.history.HistoryLoader;
import com.welrolix.convesationui.structure.providers.ChatElementsUIProvider;
import com.welrolix.convesationui.structure.providers.ChatInputUIProvider;
import com.welrolix.convesationui.structure.providers.ChatUIProvider;
import com.welrolix.convesationui.structure.providers.UIConfigurationProvider;
import com.welrolix.convesationui.structure.providers.UIProvider;
import com.welrolix.convesationui.viewholder.controllers.UIElementController;
import com.welrolix.convesationui.views.ChatScrollDownView;
import com.welrolix.convesationui.views.PortableCmpAdapter;
import com.welrolix.convesationui.views.PositionInChat;
import com.welrolix.convesationui.views.QueueCmpAdapter;
import com.welrolix.convesationui.views.UploadsCmpAdapter;
import com.welrolix.convesationui.views.autocomplete.ChatInputComponent;
import com.welrolix.convesationui.views.autocomplete.ChatInputViewProvider;
import com.welrolix.nanoengine.FeedbackConfiguration;
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded;
import com.welrolix.nanoengine.model.configuration.DatestampFormatFactory;
import com.welrolix.nanoengine.model.configuration.StyleConfig;
import com.welrolix.nanoengine.model.configuration.TimestampStyle;
import com.welrolix.nanoengine.model.conversation.statement.OutgoingStatement;
import com.welrolix.nanoengine.model.conversation.statement.QuickOption;
import com.welrolix.sdkcore.model.ChatStatement;
import com.welrolix.sdkcore.model.StatementScope;
import com.welrolix.sdkcore.utils.DataStructure;
import com.welrolix.sdkcore.utils.DispatchContinuation;
import com.welrolix.sdkcore.utils.Event;
import com.welrolix.sdkcore.utils.EventListener;
import com.welrolix.sdkcore.utils.NRError;
import com.welrolix.sdkcore.utils.Notifiable;
import com.welrolix.sdkcore.utils.Notification;
import com.welrolix.sdkcore.utils.NotificationBus;
import com.welrolix.sdkcore.utils.NotificationsDispatcher;
import com.welrolix.sdkcore.utils.UtilityMethodsKt;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Implements EventListener so host events can be fed in: "actionRequest" events are handled here,
 * and every other key goes to the ChatHandler.
 */
public class NRConversationFragment extends BoundFragment<FragmentNrconversationBinding> implements EventListener {

    public static final String TAG_ChatFragment = "ChatFragment";

    private RecyclerView chatRecycler;
    private ChatRecyclerAdapter chatAdapter;

    private ChatScrollHandler chatScrollHandler;

    /**
     * Offset into stored history where the next page starts. It grows by each page's size and by
     * each storage-ready element added live, and -1 marks history as exhausted, which blocks
     * further loads. Example: a first page of 20 gives 20, and one live storable element then
     * gives 21.
     */
    private int nextHistoryBlockPosition = 0;

    /**
     * Held softly, so every use goes through get and checks for null before calling.
     */
    private SoftReference<EventListener> eventListener = null;
    private ChatHandler chatHandler = null;
    private ChatUIDelegate chatDelegate = null;
    private UIConfigurationProvider configurationProvider;
    private ChatUIProvider chatUiProvider;
    /**
     * Starts as an empty reference rather than null, so callers can call get or clear without a
     * null check on the reference itself.
     */
    private SoftReference<TTSReadAlterProvider> ttsReadAlterProvider = new SoftReference<>(null);

    private ChatBroadcastReceiver receiver;
    private ChatHistoryHandler historyHandler;
    /**
     * Shared dispatcher. Notifiable chat elements, component notifiers and the broadcast receiver
     * register here, and the delegate's notify and "injectNotification" broadcasts post into it.
     */
    private NotificationsDispatcher notifier = new NotificationsDispatcher();
    /**
     * Set by onChatReady. Until then postMessage refuses statements and the delegate's
     * getCanDelegate reports false.
     */
    private boolean isLoaded = false;
    private boolean isOffline = false;

    /**
     * Live components keyed by their name, such as "queueBarCmp". updateCmp creates an entry on
     * first use, a non-temporary removeCmp drops it, and clearChat clears them all.
     */
    private Map<String, ChatComponent<?>> chatCmps = new HashMap<>();
    /**
     * Set by createTTSCmp and reset to null by that component's own clear override. While it is
     * non-null, every element added to the chat is passed to it to be read.
     */
    private TTSCmp ttsCmp = null;

    /**
     * Given to the queue and uploads components, so their events reach the chat handler under the
     * event's own type.
     */
    private Function1<CmpEvent,Unit> cmpListener = (CmpEvent event) -> {
        chatHandler.handleEvent(event.getType(), event);
        return null;
    };

    /**
     * Main-thread handler. History completions and image-load refreshes are posted here, because
     * adapter changes have to run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured in onCreateView and compared in onConfigurationChanged, so only a real orientation
     * flip triggers a refresh.
     */
    private int currentOrientation;

    /**
     * Maps a request code to the callback waiting for its result. While a code is present, new
     * requests with that code are not sent; onRequestPermissionsResult removes the entry.
     */
    private ConcurrentHashMap<Integer, Function1<Boolean, Unit>> pendingPermissionRequests = new ConcurrentHashMap<>();
    /**
     * Holds a deferred chat-ready call when history finishes before the view exists. onViewCreated
     * runs it once and clears it; a later deferral replaces an earlier one.
     */
    private Function0 onViewLoaded;

    public static NRConversationFragment newInstance() {
        return new NRConversationFragment();
    }

    public NRConversationFragment() {
        super();
        // Creates the delegate eagerly, so callers get the same delegate instance even before the
        // fragment is attached.
        getChatDelegate();
    }

    @Override
    public FragmentNrconversationBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentNrconversationBinding.inflate(inflater, container,false);
    }

    public void setTTSReadAlterProvider(TTSReadAlterProvider alterProvider){
        // A null argument clears the current reference instead of replacing it, so any TTS
        // component created afterwards gets no read-alter hook.
        if (alterProvider == null) ttsReadAlterProvider.clear();
        else ttsReadAlterProvider = new SoftReference<>(alterProvider);
    }

    public void setChatUIProvider(ChatUIProvider provider){
        chatUiProvider = provider;
    }

    public ConfigurationLoaded setConfigurationProvider(UIConfigurationProvider provider) {
        // The returned listener holds the fragment weakly and refreshes the list from position 0
        // when a configuration load reports TRUE.
        configurationProvider = provider;
        return new ConfigurationUpdateListener(this);
    }

    public void setEventListener(EventListener eventListener){
        this.eventListener = new SoftReference<>(eventListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On an orientation flip the adapter is refreshed around the first visible position, so
        // the reader stays near the same item after the relayout.
        if (newConfig.orientation != currentOrientation) {
            if (chatRecycler != null)
                refresh(((LinearLayoutManager)chatRecycler.getLayoutManager()).findFirstVisibleItemPosition());
            currentOrientation = newConfig.orientation;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called from refreshView, so each call creates and registers a new receiver for
     * "removables_update", replacing the previous one.
     */
    private void registerNotifications() {
        // The old receiver is removed from the local notifier and, through clear, from the
        // NotificationBus before it is replaced, so repeated refreshView calls do not stack
        // receivers.
        if (receiver != null) {
            notifier.unregister(receiver);
            receiver.clear();
        }
        ArrayList<String> notifications = new ArrayList<>(Collections.singletonList("removables_update"));
        // The receiver's constructor also registers it on the NotificationBus for image-loaded and
        // injected-notification broadcasts, which requires a non-null context at this point.
        receiver = new ChatBroadcastReceiver(this);
        notifier.register(receiver, notifications);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        currentOrientation = getResources().getConfiguration().orientation;

        // Without a UI provider the bare base view is returned: no recycler, adapter or receiver
        // is set up, and adapter-dependent methods later return early because chatAdapter stays
        // null.
        if (chatUiProvider == null){
            Log.e("conversationFragment", "chatUiProvider is null");
            return view;
        }

        refreshView(view);

        return view;
    }

    /**
     * Rebuilds the chat on the given view, or on the current view when null. It applies the
     * optional background, recreates the layout manager, adapter and first history load, then
     * re-registers the receiver.
     */
    public void refreshView(View view){

        if (view == null) {
            view = getView();
        }

        Drawable chatBackground = chatUiProvider.getChatBackground();
        if (chatBackground != null){
            getBinding().fragmentConversationBackground.setImageDrawable(chatBackground);
        }

        initChatRecycler(view);
        registerNotifications();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs the chat-ready call that was deferred because history finished before the view
        // existed.
        if (onViewLoaded != null)  {
            onViewLoaded.invoke();
            onViewLoaded = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Tells the outside listener that a context is attached, passing that context along in the
        // state event.
        EventListener listener = UtilityMethodsKt.get(eventListener);
        if (listener != null)
            listener.handleEvent("state", new StateEvent("context_attached_to_chat_window", context));
    }

    /**
     * Releases outward links: the listener reference, the history handler, the receiver on both
     * buses, all notifier registrations, and the TTS alter provider.
     */
    private void clearServices() {
        if (eventListener != null) {
            eventListener.clear();
        }

        if (historyHandler != null) {
            historyHandler.clear();
            historyHandler = null;
        }

        if (receiver != null) {
            notifier.unregister(receiver);
            receiver.clear();
        }
        notifier.clear();

        ttsReadAlterProvider.clear();
    }

    /**
     * Detaches the scroll handler's listeners, unhooks and drops the adapter, and clears every
     * component. Clearing the TTS component also resets ttsCmp through its override.
     */
    private void clearChat() {
        if (chatScrollHandler != null) {
            chatScrollHandler.destruct();
        }

        if (chatRecycler != null) {
            chatRecycler.setAdapter(null);
        }

        chatAdapter = null;

        ComponentKt.forAll(chatCmps, cmp -> {cmp.clear(); return null;});
        chatCmps.clear();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG_ChatFragment, ":onDestroy: "+ getLifecycleActivity().isFinishing());

        // The listener is told the window is detached before clearServices clears the reference to
        // it.
        EventListener listener = UtilityMethodsKt.get(eventListener);
        if (listener != null)
            listener.handleEvent("state", new StateEvent("chat_window_detached"));

        // Services go first, then the list and components. After the handler and delegate are
        // nulled, getChatDelegate would build a new delegate if it were called again.
        clearServices();
        clearChat();

        chatHandler = null;
        chatDelegate = null;
        pendingPermissionRequests.clear();

        super.onDestroy();

        Log.v(TAG_ChatFragment, ":onDestroy: 2");
    }

    @Override
    public void onStop() {

        Activity activity = getLifecycleActivity();
        Context context = getContext();
        // Treated as finishing when the fragment is being removed, its activity is finishing, or
        // it has lost its context. A stop caused by going to the background is none of these, so
        // components are only paused.
        boolean isFinishing = isRemoving() || (activity != null && activity.isFinishing()) || context == null;

        Log.v(TAG_ChatFragment,"onStop1 isFinishing = " + isFinishing);

        if (!isFinishing) {
            ComponentKt.forAll(chatCmps, cmp -> {cmp.pause(); return null;});
        } else {
            UtilityMethodsKt.hideKeyboard(context, getView());

            // When finishing, "on_chat_end" is sent synchronously over the NotificationBus and
            // also through the local notifier, reaching the listeners registered on each.
            NotificationBus.INSTANCE.notifySync(context, "on_chat_end");
            notifier.notify(new Notification("on_chat_end"));
        }


        super.onStop();
    }

    @Override
    public void handleEvent(String eventKey, Event event) {

        // Only "actionRequest" is intercepted. Every other key is forwarded to the chat handler,
        // and dropped when no handler is set.
        switch (eventKey) {
            case "actionRequest": {
                handleActionRequest((ActionRequestEvent) event);
                break;
            }
            default: {
                if (chatHandler != null) {
                    chatHandler.handleEvent(eventKey, event);
                }
            }
        }
    }

    private void handleActionRequest(ActionRequestEvent event) {

        // Only the "featurePermissionRequest" action is acted on. Any other action is ignored and
        // its callback is never invoked.
        switch (event.getAction()) {
            case "featurePermissionRequest": {
                requestFeaturePermission((FeaturePermission) event.getDetails(), event.getCallback());
                break;
            }
        }
    }

    private void requestFeaturePermission(FeaturePermission permission, Function1<Boolean, Unit> callback) {
        // The feature flag is checked against its default first. A disabled feature answers false
        // without prompting the user.
        if (configurationProvider.isEnabled(permission.getKey(), permission.getDefaultVal())) {
            requestPermission(permission, callback);
        } else if (callback != null) {
            callback.invoke(false);
        }
    }

    /**
     * Reports false at once when detached and true at once when the permission is already granted.
     * Otherwise it shows the system prompt and parks the callback under the request code.
     */
    private void requestPermission(PermissionRequest permissionRequest, Function1<Boolean, Unit> callback) {

        if (getContext() == null) {
            if (callback != null) callback.invoke(false);
            return;
        }

        if (ActivityCompat.checkSelfPermission(getContext(), permissionRequest.getPermission()) != PackageManager.PERMISSION_GRANTED) {
            // A repeat request with a code that is still pending returns here without invoking its
            // own callback; only the first parked callback receives the result.
            if (pendingPermissionRequests.containsKey(permissionRequest.getRequestCode())) return;

            pendingPermissionRequests.put(permissionRequest.getRequestCode(), callback);
            Log.v(TAG_ChatFragment, "Requesting permission results for code " + permissionRequest.getRequestCode());
            requestPermissions(new String[]{permissionRequest.getPermission()}, permissionRequest.getRequestCode());
        } else if (callback != null) {
            callback.invoke(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry makes each callback fire at most once, and results for codes this
        // fragment did not park are ignored.
        Function1<Boolean, Unit> callback = pendingPermissionRequests.remove(requestCode);

        if (callback == null) return;

        // Only the first permission's result counts. An empty result array, which happens when the
        // prompt is cancelled, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.v(TAG_ChatFragment, "Got permission results for code " + requestCode + ": " + granted);

        callback.invoke(granted);
    }

    private void initChatRecycler(View view) {

        chatRecycler = getBinding().chatRecyclerView;

        LinearLayoutManager layoutManager = new ChatLayoutManager(getContext());
        // Stacking from the end keeps the newest items anchored at the bottom, even when the list
        // is shorter than the screen.
        layoutManager.setStackFromEnd(true);
        layoutManager.setAutoMeasureEnabled(false);

        chatRecycler.setLayoutManager(layoutManager);
        setChatRecyclerItemAnimator();
        chatRecycler.setHasFixedSize(false);

        // Fires when the user drags at the top edge, and continues history from the current
        // offset. The direction flag it receives is not used.
        chatScrollHandler = new ChatScrollHandler(chatRecycler, (isLoadingUp) -> {
            Log.d("history", "loadNext: try to load more history items from index " + nextHistoryBlockPosition + " will get page from [size(end) - from] item in history ");
            if (nextHistoryBlockPosition > -1)
                loadMoreItems(nextHistoryBlockPosition);
            else
                Log.d("history", "can't load more items: no more history to load");
        });

        // The "DatestampDisplay" flag chooses the adapter. When it is on, the sticky-header
        // adapter gets its datestamp header layout from the elements UI provider's override
        // factory.
        chatAdapter = configurationProvider.isEnabled("DatestampDisplay",
                UiConfigurations.FeaturesDefaults.isEnabled("DatestampDisplay")) ?
                    new StickyHeaderChatAdapter(new MyUIElementController(getContext()))
                        .setDatestampHeaderLayout(chatUiProvider.getChatElementsUIProvider()
                                .getOverrideFactory().datestampInfo().getLayoutRes())
                    : new ChatRecyclerAdapter(new MyUIElementController(getContext()));

        Log.d("history", "firstLoad, from 0");
        // The first page is requested before the adapter is attached to the recycler. Its results
        // arrive later through a post to the main handler.
        loadMoreItems(0);

        chatRecycler.setAdapter(chatAdapter);

        // With "ChatScroller" on, a scroll-down button is inflated from the override factory's
        // layout and added to the fragment's root view.
        if (configurationProvider.isEnabled("ChatScroller",
                UiConfigurations.FeaturesDefaults.isEnabled("ChatScroller"))) {
            chatScrollHandler.attachScrollerView(view, chatUiProvider.getOverrideFactory().autoScrollerInfo().getLayoutRes());
        }
    }

    public boolean isReady(){
        // True only once a delegate exists and the chat has reported that it is loaded.
        return chatDelegate != null && chatDelegate.getCanDelegate();
    }

    private void setChatRecyclerItemAnimator() {
        // Change animations are turned off and remove, change and move durations are set to zero,
        // so updates and removals apply instantly instead of animating.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) chatRecycler.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
            itemAnimator.setRemoveDuration(0);
            itemAnimator.setChangeDuration(0);
            itemAnimator.setMoveDuration(0);
        }
    }

    /**
     * Places the loading indicator at the current item count, the end of the list, and jumps to
     * that position.
     */
    public void showLoading(boolean loading) {
        if (chatAdapter == null) return;

        int pos = chatAdapter.getItemCount();
        chatAdapter.setLoading(loading, pos);

        if (chatScrollHandler != null) {
            chatScrollHandler.scrollTo(pos, false);
        }
    }

    private synchronized void loadMoreItems(final int from) {

        // The adapter's loading flag marks a page in flight: it is set before the request and
        // cleared in onHistoryResults. Until it clears, further loads are refused, as they are
        // when history is exhausted or no adapter exists.
        if (nextHistoryBlockPosition < 0 || chatAdapter == null || chatAdapter.isLoading()) {
            Log.d("history", "can't load more items: " + (nextHistoryBlockPosition < 0 ? "no more history to load" : "loading is in progress"));
            return;
        }

        Log.d("history", "load more items from " + from);

        // Chat-ready is only reported for a load into an empty adapter, which is the first load.
        final boolean notifyLoaded = chatAdapter.getItemCount() == 0;

        // With no history handler the empty chat is reported as a new chat right away.
        if (historyHandler == null) {
            if (notifyLoaded)
                notifyChatReady(true);
            return;
        }

        chatAdapter.setLoading(true);

        historyHandler.loadChatHistory(from, -1, new HistoryCompletion() {
            @Override
            public void onComplete(final List<ChatElement> result) {
                // The completion may arrive on any thread, so handling is posted to the main
                // thread before the adapter is touched.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onHistoryResults(result, from, notifyLoaded);
                    }
                });
            }
        });
    }

    private void onHistoryResults(List<ChatElement> result, int from, boolean notifyLoaded) {
        // A result that arrives after the fragment has been detached or the adapter dropped is
        // discarded.
        if (getContext() == null || chatAdapter == null) {
            return;
        }

        chatAdapter.setLoading(false);

        int newItems = result == null ? 0 : result.size();

        // A null or empty page marks history as exhausted. On a first load it also makes the chat
        // report itself as new.
        if (newItems == 0) {
            nextHistoryBlockPosition = -1;
        } else {

            // When the page lands at the adapter's insertion position, a one-shot observer waits
            // for the insertion, unregisters itself, and scrolls to the last item.
            if (from == chatAdapter.getInsertionPosition()) {
                chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        chatAdapter.unregisterAdapterDataObserver(this);
                        chatScrollHandler.scrollTo(chatAdapter.getItemCount() - 1, false);
                    }
                });
            }

            // Example: 15 items loaded from offset 20 move the next page's start to 35.
            nextHistoryBlockPosition += newItems;
            Log.d("history", "loadMoreItems: nextHistoryBlockPosition = " + nextHistoryBlockPosition);

            chatAdapter.addItems(result);
        }

        if (notifyLoaded)
            notifyChatReady(newItems == 0);
    }

    /**
     * Reports readiness at once when the view exists. Otherwise it stores the call in
     * onViewLoaded, which onViewCreated runs later.
     */
    private void notifyChatReady(boolean newChat) {
        {
            if (getView() != null) {
                onChatReady(newChat);
            } else {
                onViewLoaded = () -> {
                    onChatReady(newChat);
                    return null;
                };
            }
        }
    }

    /**
     * Marks the chat as loaded. It tells the outside listener with the handler's scope, or
     * UnknownScope when there is no handler, and tells the handler whether the chat is new.
     */
    private void onChatReady(boolean newChat) {
        isLoaded = true;

        if (eventListener != null && eventListener.get() != null) {
            eventListener.get().handleEvent("state",
                    new StateEvent("chat_window_loaded", chatHandler != null ? chatHandler.getScope() : StatementScope.UnknownScope));
        }

        if (chatHandler != null) {
            chatHandler.handleEvent("state",
                    new StateEvent("chat_window_loaded", newChat));
        }
    }

    private synchronized void addElementToChat(final ChatElement chatElement) {

        Log.d("ChatFragment", ":addElementToChat: " + UtilityMethodsKt.log(chatElement.getContent(),100));

        // The adapter returns the element's index. With no adapter the index is -1 and the element
        // is dropped.
        int newIndex = chatAdapter != null ? chatAdapter.addElement(chatElement) : -1;

        Log.d("ChatFragment", ":addElementToChat: element added at " + newIndex);

        // An element that was not added is neither registered for notifications nor read aloud.
        if (newIndex == -1) return;

        if (chatElement instanceof Notifiable) {
            notifier.register((Notifiable) chatElement);
        }

        // A storage-ready element already belongs to stored history, so the offset moves by one to
        // keep the next page from repeating it. The offset is left alone once history is
        // exhausted.
        if (chatElement instanceof StorableChatElement && ((StorableChatElement) chatElement).isStorageReady()) {
            if (nextHistoryBlockPosition >= 0)
                ++nextHistoryBlockPosition;
        }

        if (chatScrollHandler != null) {
            chatScrollHandler.scrollTo(newIndex, false);
        }

        // While the voice component exists, every added element is handed to it to be read.
        if (ttsCmp != null) {
            ttsCmp.read(chatElement);
        }
    }

    /**
     * Listens to the recycler's scrolling and layout changes while holding it weakly. It loads
     * history on a drag at the top edge, keeps the last item in view when the list shrinks, and
     * drives the scroll-down button.
     */
    private static class ChatScrollHandler extends RecyclerView.OnScrollListener implements View.OnLayoutChangeListener {

        private ChatScrollDownView chatScrollDownView;
        private WeakReference<RecyclerView> recyclerRef;
        interface ItemsLoader{
            void loadNext(boolean chronologistDisplay);
        }
        private ItemsLoader loader;
        /**
         * Target of a pending programmatic scroll. onScrolled finishes the scroll by the target's
         * full height and then clears the target.
         */
        private Integer scrollingPos = null;

        /**
         * True means the oldest items are at the top. False mirrors every edge check to the bottom
         * and the last visible item.
         */
        private boolean chronologistDisplay = true;

        ChatScrollHandler(RecyclerView recyclerView, ItemsLoader loader) {
            this.recyclerRef = new WeakReference<>(recyclerView);
            this.loader = loader;
            recyclerView.addOnScrollListener(this);
            recyclerView.addOnLayoutChangeListener(this);
        }

        public ChatScrollHandler(RecyclerView recyclerView, ItemsLoader loader, boolean chronologistDisplay){
            this(recyclerView, loader);
            this.chronologistDisplay = chronologistDisplay;
        }

        /**
         * Clamps the position to the last index; an empty adapter gives -1, so nothing scrolls.
         * Example: position 10 with 8 items becomes 7.
         */
        void scrollTo(int position, boolean smoothScroll) {
            RecyclerView ref = recyclerRef.get();
            if (ref != null && ref.getAdapter() != null) {
                int items = ref.getAdapter().getItemCount();
                if (position >= items) position = items - 1;
                if (position >= 0) {
                    scrollingPos = position;
                    if (smoothScroll) {
                        ref.smoothScrollToPosition(position);
                    } else {
                        ref.scrollToPosition(position);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            RecyclerView.Adapter adapter;
            if ((adapter = recyclerView.getAdapter()) != null && adapter.getItemCount() != 0) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && recyclerView.getLayoutManager() != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisItemPos = getEdgePosition(linearLayoutManager);
                    int bottomPos = chronologistDisplay ? 0 : linearLayoutManager.getItemCount() - 1;
                    View firstVisItemView = linearLayoutManager.findViewByPosition(firstVisItemPos);

                    // If the edge item has no view, the edge coordinate falls back to the
                    // recycler's own bound, which counts as being at the edge.
                    int viewTop = firstVisItemView == null ?
                            (chronologistDisplay ? recyclerView.getTop() : recyclerView.getBottom()) :
                                chronologistDisplay ? firstVisItemView.getTop() : firstVisItemView.getBottom();
                    int recyclerTop = chronologistDisplay ? recyclerView.getTop() : recyclerView.getBottom();
                    if (viewTop >= recyclerTop && firstVisItemPos == bottomPos) {
                        loader.loadNext(chronologistDisplay);
                    }
                }
            }
        }

        private int getEdgePosition(LinearLayoutManager linearLayoutManager) {
            return chronologistDisplay ? linearLayoutManager.findFirstVisibleItemPosition() : linearLayoutManager.findLastVisibleItemPosition();
        }

        @Override
        public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (chatScrollDownView != null && (dy != 0 || scrollingPos != null)) {
                chatScrollDownView.onScrolled(recyclerView, dx, dy);
            }

            if (scrollingPos != null) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(scrollingPos);
                if (holder != null) {
                    View item = holder.itemView;
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
                    // Pushes past the target by its height plus paddings and margins, so the whole
                    // item comes into view and not just its edge.
                    recyclerView.scrollBy(dx, item.getHeight() + item.getPaddingBottom() + item.getPaddingTop() + marginParams.bottomMargin + marginParams.topMargin);
                    scrollingPos = null;
                } else {
                    // The target has no laid-out holder yet, so the position scroll is issued
                    // again and the next onScrolled retries.
                    recyclerView.scrollToPosition(scrollingPos);
                }
            }
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            RecyclerView ref = recyclerRef.get();
            // Runs when the recycler shrinks, as when the keyboard opens, or on its first layout,
            // where oldBottom is 0. Removing the queued runnable first debounces bursts into one
            // bottom scroll after 100 ms.
            if (ref != null && (bottom < oldBottom || oldBottom == 0)) {
                ref.removeCallbacks(bottomScrollRunnable);
                ref.postDelayed(bottomScrollRunnable, 100);
            }
        }

        /**
         * Inflates the scroller layout and adds it to the parent, which must be a ViewGroup. Its
         * scroll-to-end action reuses the bottom-scroll runnable, and scroll-to-start does
         * nothing.
         */
        void attachScrollerView(View parent, int layout) {
            RecyclerView ref = recyclerRef.get();

            if (ref != null && ref.getLayoutManager() != null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                ViewGroup parentGroup = ((ViewGroup) parent);

                View FAB = inflater.inflate(layout, parentGroup, false);

                chatScrollDownView = new ChatScrollDownView(FAB, (LinearLayoutManager) ref.getLayoutManager(), new ScrollableView() {
                    @Override
                    public void scrollToEnd() {
                        bottomScrollRunnable.run();
                    }

                    @Override
                    public void scrollToStart() {

                    }
                });

                parentGroup.addView(FAB);
            }
        }

        /**
         * If the last item is laid out it scrolls by that item's bottom coordinate; otherwise it
         * falls back to a position scroll toward it.
         */
        private Runnable bottomScrollRunnable = new Runnable() {
            @Override
            public void run() {
                RecyclerView ref = recyclerRef.get();
                if (ref != null && ref.getAdapter() != null) {
                    int pos = ref.getAdapter().getItemCount() - 1;
                    if (pos >= 0) {
                        Log.v("scrolling", "onLayoutChange: scrollTo view in position: " + pos);
                        RecyclerView.ViewHolder holder = ref.findViewHolderForAdapterPosition(pos);
                        if (holder != null) {
                            scrollingPos = null;
                            Log.v("scrolling", "onLayoutChange: view is on recycler, scrolling to its bottom " + holder.itemView.getBottom());
                            ref.scrollBy(0, holder.itemView.getBottom());
                        } else {
                            Log.v("scrolling", "onLayoutChange: view is not in recycler, scrolling to its position" + pos);
                            scrollTo(pos, false);
                        }
                    }

                }

            }
        };

        /**
         * Removes both listeners from the recycler and drops the weak reference.
         */
        void destruct() {
            recyclerRef.get().removeOnScrollListener(this);
            recyclerRef.get().removeOnLayoutChangeListener(this);
            recyclerRef.clear();
        }
    }

    /**
     * Bridges NotificationBus broadcasts and local "removables_update" notifications into the
     * fragment, which it holds weakly so it does not keep a destroyed fragment alive.
     */
    private static class ChatBroadcastReceiver extends BroadcastReceiver implements Notifiable {

        private String notificationsReceiverId = null;

        private WeakReference<NRConversationFragment> chatRef;

        public ChatBroadcastReceiver(NRConversationFragment chatFragment) {

            this.chatRef = new WeakReference<>(chatFragment);

            Context activity = chatFragment.getContext();
            if (activity != null) {
                // The id is kept for clear. When there is no context, no id is obtained and the
                // receiver is not registered on the bus.
                this.notificationsReceiverId = NotificationBus.INSTANCE.register(new String[]{"welrolix.action.ImageLoaded", "injectNotification"}, activity, this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "welrolix.action.ImageLoaded":
                        onImageLoad();
                        break;
                    // The string extra "notification" is re-dispatched through the fragment's
                    // local notifier.
                    case "injectNotification": {

                        if (chatRef.get() == null) return;

                        chatRef.get().notifier.notify(new Notification(intent.getStringExtra("notification")));
                        break;
                    }
                }
            }
        }

        private boolean needUpdate = false;

        /**
         * Debounces image-load broadcasts: each one restarts an 800 ms timer, so a burst of loads
         * causes one refresh.
         */
        private void onImageLoad(){

            if (chatRef.get() == null) return;

            needUpdate = true;
            chatRef.get().mainHandler.removeCallbacks(updateChatRun);
            chatRef.get().mainHandler.postDelayed(updateChatRun, 800);
        }

        /**
         * Sets the layout manager to scroll to the chat end after its next layout, then rebinds
         * the whole list.
         */
        private Runnable updateChatRun = () -> {
            if (chatRef.get() != null && needUpdate){
                Log.d("scrolling", "updateChatRun: broadcast needed update");
                needUpdate = false;
                if (chatRef.get() != null) {
                    ChatLayoutManager layoutManager = (ChatLayoutManager) chatRef.get().chatRecycler.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollOnNextLayout = true;
                    }
                    chatRef.get().chatAdapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Removes the element whose string id came with the notification; a null id is ignored.
         * NumberFormatException is caught and ignored here.
         */
        private synchronized void onRemovablesUpdateNotification(String alertObject){

            if (chatRef.get() == null) return;

            try {
                Log.d("ChatFragment", "chatFragment: got elementId = " + alertObject + " for removal");
                if (alertObject != null) {
                    chatRef.get().chatAdapter.removeElement(alertObject);
                }
            }catch (NumberFormatException e){}
        }

        @Override
        public void onNotify(Notification notification, DispatchContinuation continuation) {

            Log.d("ChatFragment", "onNotify: " + notification.getNotification());

            // Only "removables_update" is acted on; other notifications are logged and dropped.
            switch (notification.getNotification()){

                case "removables_update":
                    onRemovablesUpdateNotification((String) UtilityMethodsKt.getAs(notification.getData()));
                    break;
            }
        }

        @Override
        public ArrayList<String> notifications() {
            return new ArrayList<>();
        }

        /**
         * Unregistering from the bus needs both the stored id and a live context. The weak
         * reference is then cleared, so later broadcasts return early.
         */
        public void clear(){
            Context activity = chatRef.get() != null ? chatRef.get().getContext() : null;
            if (this.notificationsReceiverId != null && activity != null)
                NotificationBus.INSTANCE.unregister(activity, this.notificationsReceiverId);
            chatRef.clear();
        }
    }

    /**
     * Looks the element up by numeric id and expects a ContentChatElement. Another type throws
     * ClassCastException, which is printed and not rethrown.
     */
    @Deprecated
    public void updateElementStatus(long elementId, Integer status) {
        try {

            ContentChatElement element = chatAdapter != null ? (ContentChatElement)chatAdapter.getElement(elementId) : null;
            if (element != null) {
                element.setStatus(status);
                updateChatElement(elementId, element);
            } else {
                Log.w("ChatFragment", "updateElementStatus: element was not found");
            }
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Deprecated
    public void updateChatElement(long elementId, ChatElement chatElement){
        if (chatAdapter != null) chatAdapter.updateElement(elementId, chatElement);
    }

    public void updateChatElement(String elementId, ChatElement chatElement) {
        if (chatAdapter != null) chatAdapter.updateElement(elementId, chatElement);
    }

    @Deprecated
    public void removeElement(long elementId) {
        if (chatAdapter != null)
            chatAdapter.removeElement(elementId);
    }

    public void removeElement(String elementId) {
        if (chatAdapter != null) chatAdapter.removeElement(elementId);
    }

    private void removeFromChat(int position, Integer count) {
        if (chatAdapter != null) {

            chatAdapter.removeElement(position, count);
        }
    }

    /**
     * Posting to the recycler runs the refresh after pending layout work, and the adapter receives
     * the position to keep in view.
     */
    public void refresh(final int firstPosition) {
        if (chatAdapter != null){
            chatRecycler.post(() -> chatAdapter.refresh(firstPosition));
        }
    }

    static private String getString(Context context, String constKey, int resId,  String ... attributes){

        if (context == null) return constKey;

        String value = UtilityMethodsKt.getStringResource(context, constKey, attributes);

        if (value == null && resId != -1){
            try {
                value = context.getResources().getString(resId);
            } catch (Resources.NotFoundException e) {
                value = constKey;
            }
        }

        return value;
    }

    /**
     * Created lazily, so it is recreated if onDestroy has nulled it.
     */
    public ChatDelegate getChatDelegate() {
        if (chatDelegate == null)
            chatDelegate =  new ChatUIDelegate(this);

        return chatDelegate;
    }

    /**
     * Throws when no handler is set. If the chat is not loaded yet, it sends an error event to the
     * handler and returns. Otherwise only the statement's text is posted, wrapped as an
     * OutgoingStatement.
     */
    public void postMessage(final ChatStatement statement) {

        if (chatHandler == null) {
            Log.e(TAG_ChatFragment , "Trying to insert messages before chatHandler applied to chat");
            throw new IllegalStateException("Message was posted to chat while ChatHandler has not been applied yet");
        } else if(!isLoaded) {
            NRError error = new NRError("statement_error", "illegal_state_error", "Can't inject requests while chat is not loaded");
            chatHandler.handleEvent("error", new ErrorEvent(error));
            Log.e(TAG_ChatFragment, "Trying to insert messages before load");
            return;
        }

        chatHandler.post(new OutgoingStatement(statement.getText()));
    }

    public void setChatHandler(ChatHandler chatHandler) {
        this.chatHandler = chatHandler;
    }

    /**
     * Wraps the loader and sets the size of the first page. It must be called before the recycler
     * is built for the first load to use history.
     */
    public void setHistoryLoader(HistoryLoader historyLoader, Integer historyBlockSize) {
        historyHandler = new ChatHistoryHandler(historyLoader);
        historyHandler.setFirstLoadAmount(historyBlockSize);
    }

    /**
     * Returns the id of the view that contains this fragment's view. showFragment adds fragments
     * there, as siblings of the chat.
     */
    private int getFragmentContainer() {
        return ((ViewGroup)getView().getParent()).getId();
    }

    /**
     * The chat's outward API. It holds the fragment weakly, and most calls do nothing once the
     * fragment is gone.
     */
    private static class ChatUIDelegate implements ChatDelegate{

        private WeakReference<NRConversationFragment> chatUI;

        ChatUIDelegate(NRConversationFragment chatFragment){
            this.chatUI = new WeakReference<>(chatFragment);
        }

        private NRConversationFragment getChatUI() {
            return chatUI.get();
        }

        @Override
        public boolean getCanDelegate() {
            return chatUI.get().isLoaded;
        }

        @Override
        public Pair<ViewModelProvider, LifecycleOwner> getViewModelProvider() {

            NRConversationFragment fragment = getChatUI();
            FragmentActivity activity = null;
            if (fragment != null){
                activity = fragment.getLifecycleActivity();
            }

            // Pairs an activity-scoped ViewModelProvider with the fragment's view lifecycle owner,
            // or returns null when the fragment or its activity is gone.
            return activity != null ? new Pair<>(ViewModelProviders.of(activity), fragment.getViewLifecycleOwner()) : null;
        }

        @Override
        public void notify(Notification notification) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                Log.d(TAG_ChatFragment, "notify: " + notification.getNotification());
                chatUI.notifier.notify(notification);
            }
        }

        @Override
        public void setWaiting(boolean waitingFlag) {
            chatUI.get().showLoading(waitingFlag);
        }

        @Override
        public void updateCmp(String cmpName, Map<String, Object> params) {

            switch (cmpName) {

                case "chatInputCmp":
                case "queueBarCmp":
                case "liveTypingCmp":
                case "uploadsCmp":
                case "VoiceConversation":
                    NRConversationFragment chatUI = getChatUI();
                    if (chatUI != null) {
                        chatUI.updateCmp(cmpName, null, params);
                    }
                    break;
            }
        }

        @Override
        public void updateCmp(String cmpName, Object data) {
            // Forwards any name; updateCmp logs and ignores names it cannot create.
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                chatUI.updateCmp(cmpName, data, null);
            }
        }

        @Override
        public void removeCmp(String cmpName, boolean temp) {

            switch (cmpName) {
                case "chatBarCmp":
                case "chatInputCmp":
                case "uploadsCmp":
                case "queueBarCmp":
                case "liveTypingCmp":
                case "VoiceConversation":
                    NRConversationFragment chatUI = getChatUI();
                    if (chatUI != null) {
                        chatUI.removeCmp(cmpName, temp);
                    }
                    break;
            }
        }

        @Override
        public void injectElement(ChatElement element) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                chatUI.addElementToChat(element);
            }
        }

        @Override
        public Long injectOptions(List<? extends QuickOption> options, ChatStatement forStatement) {
            NRConversationFragment chatUI = getChatUI();
            // Wraps the options in a QuickOptionsElement and adds it. Its timestamp is returned as
            // the handle for removeElement(long); the result is null when the fragment is gone or
            // options are null.
            if (chatUI != null && options != null) {
                QuickOptionsElement optionsElement = new QuickOptionsElement(options, forStatement);
                chatUI.addElementToChat(optionsElement);
                return optionsElement.timestamp();
            }
            return null;
        }

        @Override
        public void removeElement(long elementTimestamp) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                chatUI.removeElement(elementTimestamp);
            }
        }

        @Override
        public void removeElement(String id) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                chatUI.removeElement(id);
            }
        }

        @Override
        public void removeElements(Function1<? super ChatElement, Boolean> filter) {
            NRConversationFragment chatUI = getChatUI();
            if(chatUI != null && chatUI.chatAdapter != null) {
                chatUI.chatAdapter.removeByPredicate(filter);
            }
        }

        @Override
        public boolean showDialog(DialogFragment fragment) {
            NRConversationFragment chatUI = getChatUI();

            if (chatUI == null) return false;

            // The keyboard is hidden first. The dialog's tag is its class's simple name, so only
            // one dialog per class is shown, and false is returned when one is already present.
            UtilityMethodsKt.hideKeyboard(chatUI.getContext(), chatUI.getView());

            FragmentManager fragmentManager = chatUI.getFragmentManager();
            if (fragmentManager == null) return false;

            String dialogTag = fragment.getClass().getSimpleName();

            Fragment oldFragment = fragmentManager.findFragmentByTag(dialogTag);
            if (oldFragment == null) {
                fragment.show(fragmentManager, dialogTag);
                return true;
            }

            return false;
        }

        @Override
        public boolean showFragment(Fragment fragment, boolean withBackStack, Integer[] anims) {

            NRConversationFragment chatUI = getChatUI();
            if (chatUI == null) return false;

            UtilityMethodsKt.hideKeyboard(chatUI.getContext(), chatUI.getView());

            FragmentManager fragmentManager = chatUI.getFragmentManager();
            if (fragmentManager == null) return false;

            String dialogTag = fragment.getClass().getSimpleName();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Two entries set enter and exit animations and four also set pop animations; any
            // other length is ignored.
            if (anims != null) {
                if (anims.length == 2) {
                    transaction.setCustomAnimations(anims[0], anims[1]);
                } else if (anims.length == 4) {
                    transaction.setCustomAnimations(anims[0],anims[1], anims[2], anims[3]);
                }
            }

            int containerId = chatUI.getFragmentContainer();

            try {
                transaction.add(containerId, fragment, dialogTag);
                if (withBackStack) {
                    transaction.addToBackStack(dialogTag);
                }
                // The fragment is added next to the chat, with a back-stack entry named by its tag
                // when requested. An IllegalStateException from the commit, such as committing
                // after state is saved, yields false.
                transaction.commit();
            } catch (IllegalStateException exception){
                Log.e(dialogTag, "!!! Unable to present fragment");
                return false;
            }

            return true;
        }

        @Override
        public void removeFragment(Fragment fragment) {

            // Dialogs are dismissed. Other fragments are popped from the back stack by their
            // class-name tag inclusively, which only takes effect if they were added with a back
            // stack.
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            } else {
                FragmentManager manager = chatUI.get().getFragmentManager();

                if (manager != null) {
                    String fragmentTag = fragment.getClass().getSimpleName();
                    manager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }

        @Override
        public void updateStatus(long timestamp, int status) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                chatUI.updateElementStatus(timestamp, status);
            }
        }

        @Override
        public void updateElement(long timestamp, ChatStatement update) {
            // The statement is first turned into an element by the factory, then handled like any
            // element update.
            updateElement(timestamp, ChatElementFactory.create(update));
        }

        @Override
        public void updateElement(long timestamp, ChatElement chatElement) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                Log.v(TAG_ChatFragment, "updateElement: got chatElement " + chatElement);
                chatUI.updateChatElement(timestamp, chatElement);
            }
        }

        @Override
        public void updateElement(String id, ChatElement chatElement) {
            NRConversationFragment chatUI = getChatUI();
            if (chatUI != null) {
                Log.v(TAG_ChatFragment, "updateElement: got chatElement " + chatElement);
                chatUI.updateChatElement(id, chatElement);
            }
        }
    }

    /**
     * Returned from setConfigurationProvider; holds the fragment weakly so a late configuration
     * callback does not keep it alive.
     */
    private static class ConfigurationUpdateListener implements ConfigurationLoaded {

        private WeakReference<NRConversationFragment> chatUI;

        ConfigurationUpdateListener(NRConversationFragment chatUI){
            this.chatUI = new WeakReference<>(chatUI);
        }

        @Override
        public void onComplete(DataStructure<Boolean> configurationData) {
            // Only a loaded result of TRUE triggers a refresh, and only while the fragment is
            // still alive.
            if (configurationData != null && configurationData.getData() == Boolean.TRUE) {
                if (chatUI.get() != null) {
                    chatUI.get().refresh(0);
                }
            }
        }
    }

    private TTSCmp createTTSCmp() {
        // The override of clear resets the fragment's ttsCmp field. On readiness the component
        // takes its configuration from the configuration provider, subscribes to property changes
        // to update itself, and then applies that configuration.
        ttsCmp = new TTSCmp(new TTSEngine(requireContext())) {
            @Override
            public void clear() {
                super.clear();
                ttsCmp = null;
            }

            @Override
            public void onReady() {
                TTSConfig config = configurationProvider.getTtsConfig();
                config.onPropChanged((prop, value) -> {
                    ttsCmp.update(new Pair(prop, value));
                    return null;
                });
                setConfig(config);
            }
        };

        // The alter hook is installed only if a provider exists now, and the provider is fetched
        // again on each read. If altering throws, the unaltered request is passed on so reading
        // continues.
        if(ttsReadAlterProvider.get() != null) {
            ttsCmp.setReadAlter(new Function2<ReadRequest, Function1<? super ReadRequest, Unit>, Unit>() {
                @Override
                public Unit invoke(ReadRequest rr, Function1<? super ReadRequest, Unit> callback) {
                    try {
                        ttsReadAlterProvider.get().alter(rr, callback);
                    } catch (Exception e) {
                        Log.e(TAG_ChatFragment, "Error while altering TTS read text:");
                        e.printStackTrace();
                        callback.invoke(rr);
                    }

                    return null;
                }
            });
        }

        return ttsCmp;
    }

    private void removeCmp(String cmpName, boolean temp) {
        ChatComponent oldCmp = chatCmps.get(cmpName);

        if(oldCmp != null) {
            // A temporary removal only disables the component and keeps its view and map entry, so
            // a later updateCmp enables the same instance again.
            if(temp) {
                oldCmp.enable(false);
            } else {
                // The component's view, if any, is removed from its parent; the component is
                // dropped from the map and cleared in either case.
                if(oldCmp.getView() != null) {
                    UItilityKt.removeViewFromParent(oldCmp.getView());
                }
                chatCmps.remove(cmpName);
                oldCmp.clear();
            }
        }
    }

    private UIProvider getCmpUiProvider(String cmpName) {
        switch (cmpName) {
            case "liveTypingCmp": {
                return chatUiProvider.getTypingUIProvider();
            }
            case "chatBarCmp":
            case "chatInputCmp": {
                return chatUiProvider.getChatBarCmpUiProvider();
            }
            case "queueBarCmp": {
                return chatUiProvider.getQueueCmpUIProvider();
            }
            case "uploadsCmp": {
                return chatUiProvider.getUploadsCmpUIProvider();
            }
            default:
                return chatUiProvider.getChatBarCmpUiProvider();
        }
    }

    /**
     * Creates the component on first use and connects it to the notifier. Every call then enables
     * it, and non-null data is passed to its update.
     */
    private void updateCmp(String cmpName, Object data, Map<String, Object> params) {


        ChatComponent cmp = chatCmps.get(cmpName);

        if(cmp == null) {
            cmp = createCmp(cmpName, params);
            if(cmp != null) {
                chatCmps.put(cmpName, cmp);
                connectCmpToNotifier(cmp);
            } else {
                Log.w(TAG_ChatFragment, "got enabling of not supported component: " + cmpName);
                return;
            }
        }

        cmp.enable(true);

        if(data != null) {
            cmp.update(data);
        }
    }

    private void connectCmpToNotifier(ChatComponent cmp) {
        // Registers the component's own notifier, if it has one, and gives the component the
        // shared dispatcher for its outgoing notifications.
        Notifiable notifiable = cmp.getNotifier();
        if(notifiable != null) {
            notifier.register(notifiable);
        }

        cmp.setNoticeDispatcher(notifier);
    }

    private ChatComponent createCmp(String cmpName, Map<String, Object> params) {

        // Returns null when the fragment has no context or the name is not supported. updateCmp
        // then logs the name and gives up.
        Context context = getContext();

        if (context == null) {
            Log.e(TAG_ChatFragment, "!!! failed to create " + cmpName
                    + " component, activity had died.");
            return null;
        }

        switch (cmpName) {

            // The voice component has no view, so it is created directly and not attached to any
            // container.
            case "VoiceConversation":
                return createTTSCmp();

            case "queueBarCmp": {
                QueueCmpAdapter cmp = chatUiProvider.getQueueCmpUIProvider().create(getContext());
                cmp.setListener(cmpListener);

                return attachCmpToChat(cmp, chatUiProvider.getQueueCmpUIProvider());
            }

            case "liveTypingCmp": {
                PortableCmpAdapter cmp = chatUiProvider.getTypingUIProvider().create(getContext());
                return attachCmpToChat(cmp , chatUiProvider.getTypingUIProvider());
            }

            case "uploadsCmp": {
                UploadsCmpAdapter cmp = chatUiProvider.getUploadsCmpUIProvider().create(getContext());
                cmp.setListener(cmpListener);

                return attachCmpToChat(cmp, chatUiProvider.getUploadsCmpUIProvider());
            }

            case "chatInputCmp": {

                // The input component goes into the conversation container. Without a container no
                // component is built and null is returned.
                ViewGroup container = getContainerView(false);

                ChatInputUIProvider uiProvider = chatUiProvider.getChatInputUIProvider();
                ChatInputViewProvider viewProvider = uiProvider.getOverrideFactory().create(getContext());
                viewProvider.setSendCmpFactory(uiProvider.getSendCmpUIProvider().getOverrideFactory());

                ChatComponent cmp = null;
                if (container != null) {
                    cmp = new ChatInputComponent(viewProvider, this);
                }


                if (cmp != null) ((ChatInputComponent) cmp).setSnackView(getBinding().customSnackMsg);

                return attachCmp(container, cmp);
            }
            case "chatBarCmp": {

                // The chat bar component is added straight to the fragment's root view.
                ViewGroup container = getContainerView();
                return container != null ? attachCmp(container, chatUiProvider.getChatBarCmpUiProvider().internal_getChatBarComponent(container.getContext())) : null;
            }

            default:
                return null;
        }
    }

    /**
     * Picks the floating or the conversation container from the component's position. The
     * provider's configure step runs even when no container exists and the result is null.
     */
    private ChatComponent attachCmpToChat(PortableCmpAdapter cmp, UIProvider uiProvider) {
        ViewGroup container = getContainerView(cmp.getPositionInChat() == PositionInChat.Floating);
        ChatComponent attached = container == null ? null : attachCmp(container, cmp);

        Function1<PortableCmpAdapter,Unit> configure = uiProvider.getConfigure();
        configure.invoke(cmp);

        return attached;
    }

    /**
     * The root view and context are checked first. Then the floating slot or the conversation
     * container is chosen from the binding.
     */
    private ViewGroup getContainerView(boolean floating) {
        ViewGroup container = getContainerView();

        if (container == null) return null;
        return floating ? getBinding().floatingCmp : getBinding().conversationContainer;
    }

    private ViewGroup getContainerView() {
        View containerView = getView();

        if (containerView == null || getContext() == null) {
            Log.w(TAG_ChatFragment, "Fragment view or context is null, can't create get fragment container view.");
            return null;
        }

        return (ViewGroup) containerView;
    }

    /**
     * Adds the component's view when there is a container, and returns the component cast to the
     * caller's expected type without a check.
     */
    private <T extends ChatComponent> T attachCmp(ViewGroup container, ChatComponent cmp) {

        if (container != null) {
            ComponentKt.addView(container, cmp);
        }

        return (T) cmp;
    }

    /**
     * Forwards the error to the outside listener as an "error" event, if that listener is still
     * reachable.
     */
    public void onError(NRError error) {
        if (eventListener != null && eventListener.get() != null) {
            eventListener.get().handleEvent("error", new ErrorEvent(error));
        }
    }

    /**
     * An inner class so it can reach the fragment's recycler and adapter. Predictive item
     * animations are turned off.
     */
    private class ChatLayoutManager extends LinearLayoutManager {

        boolean scrollOnNextLayout = false;

        ChatLayoutManager(Context context){
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            // Acts once per request: the flag set by the image-load refresh is cleared, and the
            // chat is moved so its last item is fully visible.
            super.onLayoutCompleted(state);
            if(scrollOnNextLayout) {

                scrollOnNextLayout = false;
                Log.d("scrolling", "ChatLayoutManager:onLayoutCompleted: scrolling to chat end");

                // Get top child of recycler with max possible bottom position.
                int recyclerScrollY = chatRecycler.getBottom();
                View bottomView = chatRecycler.findChildViewUnder(chatRecycler.getLeft(), recyclerScrollY);

                // Make sure it is last adapter item
                if (bottomView != null && chatRecycler.getChildLayoutPosition(bottomView) == chatAdapter.getItemCount() - 1){
                    // Bottom of effected view (including margins and paddings)
                    int viewBottom = bottomView.getBottom() + bottomView.getPaddingBottom() +
                            ((ViewGroup.MarginLayoutParams)bottomView.getLayoutParams()).bottomMargin +
                            chatRecycler.getPaddingBottom();

                    //Scroll the recycler view so the last item (view) whole area (plus margins) will be visible on screen.
                    chatRecycler.smoothScrollBy(0, viewBottom - recyclerScrollY);
                }

            }
        }
    }

    /**
     * Gives element view holders access to the current providers and chat handler. Each call reads
     * the fragment's fields at that moment, and strings come back empty when no handler is set.
     */
    public class MyUIElementController implements UIElementController{

        private WeakReference<Context> context;
        MyUIElementController(Context context){
            this.context = UtilityMethodsKt.weakRef(context);
        }

        @Override
        public boolean isEnabled(String featureName, boolean defaultVal) {
            return configurationProvider.isEnabled(featureName, defaultVal);
        }

        @Override
        public StyleConfig getTextStyleConfig() {
            return configurationProvider.textStyle();
        }

        @Override
        public TimestampStyle getTimestampStyle() {
            return configurationProvider.timeStampStyle();
        }

        @Override
        public DatestampFormatFactory getDatestampFormatFactory() {
            return configurationProvider.datestampFormatFactory(context.get());
        }

        @Override
        public FeedbackConfiguration getFeedbackConfiguration() {
            return configurationProvider.getFeedbackConfig().getFeedbackConfig();
        }

        @Override
        public ChatElementsUIProvider getElementUIProvider() {
            return chatUiProvider.getChatElementsUIProvider();
        }

        @Override
        public void handleEvent(String eventKey, Event event) {
            if (chatHandler != null) {
                chatHandler.handleEvent(eventKey, event);
            }
        }

        @Override
        public String provide(String dataKey) {
            return chatHandler != null ? chatHandler.provide(dataKey) : "";
        }

        @Override
        public String provide(String dataKey, String... attributes) {
            return chatHandler != null ? chatHandler.provide(dataKey, attributes) : "";
        }

        @Override
        public int getReadmoreThreshold(int stringLength) {
            // Returns 0 when the text is shorter than the threshold, and the threshold otherwise.
            // Example: with a threshold of 300, length 120 gives 0 and length 500 gives 300.
            int threshold = configurationProvider.getReadmoreThreshold();
            return stringLength < threshold ? 0 : threshold;
        }

    }

}
