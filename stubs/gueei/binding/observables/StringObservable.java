// Stand-in for the Android-Binding library class gueei.binding.observables.StringObservable: a
// String value that tells its subscribers (the views bound to it by Binder) when set() changes it.
package gueei.binding.observables;

import java.util.ArrayList;
import java.util.List;

public class StringObservable {
    public interface Observer {
        void onChanged(String value);
    }

    private String value;
    private final List<Observer> observers = new ArrayList<Observer>();

    public StringObservable(String initial) {
        this.value = initial;
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
        for (Observer o : new ArrayList<Observer>(observers)) {
            o.onChanged(value);
        }
    }

    public void subscribe(Observer observer) {
        observers.add(observer);
    }
}
