package com.welrolix.convesationui.bold.ui;

/**
 * A form field view whose value is checked and read when the form is submitted.
 */
public interface FormComponent {
    boolean validate();

    void onError(String errorType);

    String getData();
}
