// Stand-in for Realm's RealmList: a plain list; the store of Realm.java updates a kept object's list in place.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
