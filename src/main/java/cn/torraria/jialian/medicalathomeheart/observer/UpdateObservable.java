/*
 * A single shared observable that broadcasts account-info changes to registered observers; each
 * observer receives a null argument.
 */
package cn.torraria.jialian.medicalathomeheart.observer;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class UpdateObservable extends Observable {

    private UpdateObservable() {
    }

    private static UpdateObservable instance;

    public static UpdateObservable getInstance() {
        if (instance == null) {
            instance = new UpdateObservable();
        }
        return instance;
    }


    /**
     * 通知观察者账户信息已更新
     */
    public synchronized void notifyAccountInfo() {
        // setChanged must come first, because notifyObservers returns without calling anyone
        // unless the changed flag is set, and it clears that flag again after notifying.
        setChanged();
        notifyObservers();
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        Log.i("UpdateObservable", "addObserver:" + observer.getClass().getSimpleName());
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        Log.i("UpdateObservable", "deleteObserver:" + observer.getClass().getSimpleName());
    }
}
