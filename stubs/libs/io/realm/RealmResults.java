// Stand-in for Realm's RealmResults: a snapshot of the kept objects a RealmQuery found (not live).
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
