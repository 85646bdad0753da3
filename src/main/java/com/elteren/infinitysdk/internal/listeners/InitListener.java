package com.elteren.infinitysdk.internal.listeners;

public interface InitListener {

    //Triggered when SDK initialisation is success
    void onSuccess();
    //Triggered when SDK initialisation is Failed
    void onFailure();
}
