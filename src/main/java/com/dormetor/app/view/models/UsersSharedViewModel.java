package com.dormetor.app.view.models;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dormetor.app.utils.SingleLiveEvent;
import com.dormetor.shared.data.types.User;

/**
 * Activity-scoped hand-over of a user between the user screens: ManagerAddUserFragment posts the
 * user it found (first) with the name typed for it (second, the "userExistName"), and UsersFragment
 * opens the edit screen for each value. Each value is delivered once, so a users screen made later
 * does not reopen the edit screen for an old value.
 */
public class UsersSharedViewModel extends ViewModel {

    private final SingleLiveEvent<Pair<User, String>> user = new SingleLiveEvent<>();

    public LiveData<Pair<User, String>> getUser() {
        return user;
    }

    public void setUser(Pair<User, String> user) {
        this.user.setValue(user);
    }
}
