/*
 * Holds an FAQ reply made of a title, a behavior and entries, and turns it into a
 * StatementResponse. Only the first FaqData entry is read: each of its Faq labels becomes a
 * persistent welcome option tagged "article", attached to a statement named by title with article
 * id 0. A response with no entries, or whose first entry has no items, gives null.
 */
package com.welrolix.nanoengine.model;

import com.welrolix.nanoengine.model.conversation.statement.QuickOption;
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse;

import java.util.ArrayList;
import java.util.List;

public class FaqDataResponse {

    private String title;

    private int behavior;

    private FaqData[] data;

    /**
     * Checks only the outer array. A response whose first entry has no Faq items is not empty
     * here, yet toStatementResponse still returns null for it.
     */
    public boolean isEmpty(){

        return data == null || data.length == 0;
    }

    public StatementResponse toStatementResponse() {

        if (data != null && data.length > 0){

            FaqData firstData = data[0];

            if (firstData.data != null && firstData.data.length > 0) {

                StatementResponse statementResponse = new StatementResponse(title);
                statementResponse.setArticleId(0);

                // Example: a first entry with three Faq items yields three options in label order.
                List<QuickOption> persistentOptions = new ArrayList<>(firstData.data.length);
                for (int i = 0; i < firstData.data.length; i++) {
                    // Faq fields other than label are not used for the option.
                    persistentOptions.add(new QuickOption(firstData.data[i].label, QuickOption.OptionType.TypeWelcome,QuickOption.OptionKind.KindPersistent, "article"));
                }
                statementResponse.setPersistentOptions(persistentOptions);

                return statementResponse;
            }
        }
        return null;
    }

    private class FaqData {

        private String id;

        private Faq[] data;
    }

    private class Faq {

        private String objectId;

        private long count;

        private long data;

        private long visibility;

        private String label;

        private long titleAndBodyHash;

        private float percent;

        private long likes;

    }
}
