/*
 * Holds one shared, lazily built set of chat-message and emoji entries, each keyed by a string
 * name and built from app resources. Callers get the instance, call load once with a Context to
 * fill both lists, and then look entries up by key or read the lists. The key prefix picks which
 * list is searched.
 */
package com.weltadex.juugo.fonts;

import android.content.Context;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.labels.NamedEntry;
import com.weltadex.juugo.game.labels.TitledEntry;
import com.weltadex.juugo.game.labels.ValuedEntry;

import java.util.ArrayList;
import java.util.List;

public class MessageRepository {

    private static MessageRepository instance;

    private List<TitledEntry> chatMessages;
    private List<ValuedEntry> emojis;
    private List<ValuedEntry> stickers;

    private MessageRepository() {
    }

    public static MessageRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MessageRepository();
        }
        return instance;
    }

    /**
     * Rebuilds both lists on each call, replacing their earlier contents, and returns the shared
     * instance for chaining.
     */
    public MessageRepository load(final Context context) {

        loadChatMessages(context);
        loadEmojis(context);
        return instance;
    }

    private void loadChatMessages(Context context) {

        String[] messages = context.getResources().getStringArray(R.array.chat_messages);
        chatMessages = new ArrayList<TitledEntry>();
        for (int i = 0; i < messages.length; i++) {
            String message = messages[i];
            // The key is the array position, so the third string becomes "msg_2".
            chatMessages.add(new TitledEntry("msg_" + i, message));
        }
    }

    private void loadEmojis(Context context) {

        emojis = new ArrayList<ValuedEntry>();
        // Relies on the 15 emoji drawables having consecutive ids starting at ic_emoji_anger. An
        // entry named ic_emoji_anger yields the name "anger" and the key "emoji_0".
        for (int i = 0; i < 15; i++) {
            String resourceEntryName = context.getResources().getResourceEntryName(R.drawable.ic_emoji_anger + i);
            String name = resourceEntryName.replaceFirst("ic_emoji_", "");
            emojis.add(new ValuedEntry("emoji_" + i, name, R.drawable.ic_emoji_anger + i));
        }
    }

    public NamedEntry findByKey(String key) {
        List<? extends NamedEntry> list = new ArrayList<>();
        // Keys with neither prefix search an empty list and return null. The matching list must
        // have been loaded first.
        if (key.startsWith("msg_")) {
            list = chatMessages;
        } else if (key.startsWith("emoji_")) {
            list = emojis;
        }

        for (NamedEntry m : list) {
            if (m.getName().equals(key)) {
                return m;
            }
        }
        return null;
    }

    public List<TitledEntry> getChatMessages() {
        return chatMessages;
    }

    public List<ValuedEntry> getEmojis() {
        return emojis;
    }

    public List<ValuedEntry> getStickers() {
        return stickers;
    }
}
