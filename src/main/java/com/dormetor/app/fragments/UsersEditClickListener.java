/*
 * Carries the widgets and data of one edit form, the name, phone and email inputs with their
 * layouts, the dialog, the CallGroup and a CheckBox, and on click passes them all, with the
 * clicked view, to UsersFragment.onSaveCallGroupClick.
 */
package com.dormetor.app.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dormetor.shared.data.types.CallGroup;
import com.google.android.material.textfield.TextInputLayout;

public final class UsersEditClickListener implements View.OnClickListener {

    public final UsersFragment fragment;
    /**
     * Each EditText field is paired with the TextInputLayout declared after it.
     */
    public final EditText nameField;
    public final TextInputLayout nameLayout;
    public final EditText phoneField;
    public final TextInputLayout phoneLayout;
    public final EditText emailField;
    public final TextInputLayout emailLayout;
    public final androidx.appcompat.app.d_2 dialog;
    /**
     * The CallGroup captured when the listener is built, so a click forwards that group even if
     * the caller later holds a different one.
     */
    public final CallGroup group;
    public final CheckBox checkBox;

    public UsersEditClickListener(UsersFragment fragment, EditText nameField, TextInputLayout nameLayout,
                                  EditText phoneField, TextInputLayout phoneLayout, EditText emailField,
                                  TextInputLayout emailLayout, androidx.appcompat.app.d_2 dialog,
                                  CallGroup group, CheckBox checkBox) {
        this.fragment = fragment;
        this.nameField = nameField;
        this.nameLayout = nameLayout;
        this.phoneField = phoneField;
        this.phoneLayout = phoneLayout;
        this.emailField = emailField;
        this.emailLayout = emailLayout;
        this.dialog = dialog;
        this.group = group;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go out in constructor order; as three EditText and three TextInputLayout
        // parameters share types, a swapped order would still compile but mismatch fields with
        // layouts.
        UsersFragment.onSaveCallGroupClick(fragment, nameField, nameLayout, phoneField, phoneLayout,
                emailField, emailLayout, dialog, group, checkBox, view);
    }
}
