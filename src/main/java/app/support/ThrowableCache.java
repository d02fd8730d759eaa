/*
 * Keeps a list of suppressed throwables for each throwable in a concurrent map, and purges entries
 * whose keys were queued as collected before each lookup.
 */
package app.support;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class ThrowableCache {
    private final ConcurrentHashMap<WeakThrowableKey, List<Throwable>> throwableMap;
    private final ReferenceQueue<Throwable> referenceQueue;
    public final List<Throwable> getSuppressedList(Throwable throwable, boolean readOnly) {
        // drop entries whose throwables have been collected
        for(
                Reference reference = this.referenceQueue.poll();
                reference != null;
                reference = this.referenceQueue.poll()

        ){
            this.throwableMap.remove(reference);
        }
        // A lookup key made without the queue; only the key stored by putIfAbsent is given the
        // queue that the loop above drains.
        WeakThrowableKey putThrowable = new WeakThrowableKey(throwable, null);
        List<Throwable> getList = this.throwableMap.get(putThrowable);
        if(getList == null){
            Vector<Throwable> putList= new Vector<Throwable>(2);
            // putIfAbsent settles races: if another thread stored a list first, that list is
            // returned and the new one is discarded.
            getList = this.throwableMap.putIfAbsent(new WeakThrowableKey(throwable, this.referenceQueue), putList);
            if(getList == null){
                getList=putList;
            }

        }

        return getList;
    }
    ThrowableCache() {
        this.throwableMap = new ConcurrentHashMap<WeakThrowableKey, List<Throwable>>(16, 0.75f, 10);
        this.referenceQueue = new ReferenceQueue<Throwable>();
    }

}
