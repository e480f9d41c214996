/*
 * Maps keys to values held through SoftReferences, so the garbage collector may reclaim values
 * under memory pressure. get also keeps up to HARD_SIZE recently read values, 30 by default,
 * strongly in hardCache so they stay reachable. Cleared references arrive on queue and are removed
 * lazily by put, remove, size and clear. Only get, put, remove, clear and size are implemented;
 * entrySet throws, so AbstractMap methods that go through it throw too.
 */
package com.garvatro.bbs.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SoftRefHashMap extends AbstractMap {  
	private final int HARD_SIZE;
    private final Map hash = new HashMap();  
    /**
     * Strong references in most-recent-first order; there is one entry per get hit, so a value
     * read twice takes two slots.
     */
    private final LinkedList hardCache = new LinkedList();  
    /**
     * Receives each SoftReferenceEntry after the collector clears it.
     */
    private final ReferenceQueue queue = new ReferenceQueue();  
  
    public SoftRefHashMap(int hardSize) {  
    	HARD_SIZE = hardSize;
    }  
    
    public SoftRefHashMap() {  
    	this(30);
    }  
 
    @SuppressWarnings("unchecked")  
    public Object get(Object key) {  
        Object result = null;  
        // We get the SoftReference represented by that key  
        SoftReference soft_ref = (SoftReference) hash.get(key);  
        if (soft_ref != null) {  
            // From the SoftReference we get the value, which can be  
            // null if it has been garbage collected  
            result = soft_ref.get();  
            if (result == null) {  
                // If the value has been garbage collected, remove the  
                // entry from the HashMap.  
                hash.remove(key);  
            }else{
            	// With HARD_SIZE 30, the 31st hit drops the oldest strong reference, which may let
            	// that value be collected.
            	hardCache.addFirst(result);
            	if(hardCache.size() > HARD_SIZE){
            		hardCache.removeLast();
            	}
            }
        }  
        return result;  
    }  
  
    /**
     * Removes entries whose referents were cleared. An entry is removed only while the key still
     * maps to that cleared reference, so a newer value from a later put stays.
     */
    private void expungeStaleEntries() {  
    	while (true) {
            SoftReferenceEntry sv = (SoftReferenceEntry) queue.poll(); 
            if (sv == null) {
                break;
            }else{
            	SoftReferenceEntry sf = hash.get(sv.key) == sv ? (SoftReferenceEntry) hash.remove(sv.key) : null;
            	if (sf != null){
            		Object obj = sf.get();
            		if(obj != null && obj instanceof Bitmap){
            			((Bitmap)obj).recycle();
            		}
            	}
            }  
        }  
    }  
  
    /**
     * Returns the previous value if it is still reachable, else null. The replaced entry may later
     * reach the queue, but expungeStaleEntries leaves the key alone because it now maps to the new
     * entry.
     */
    public Object put (Object key, Object value){  
        expungeStaleEntries(); 
        SoftReferenceEntry sf = (SoftReferenceEntry) hash.put (key, new SoftReferenceEntry (value, key, queue));
        return sf != null ? sf.get() : null;
    }  
  
    public Object remove(Object key){  
        expungeStaleEntries();  
        SoftReferenceEntry sf = (SoftReferenceEntry) hash.remove(key);
        return sf != null ? sf.get() : null;
    }  
  
    public void clear(){  
    	// Strong references are released first; every live Bitmap value is then recycled before
    	// the map is emptied.
    	hardCache.clear();  
        expungeStaleEntries();
        Set set = hash.keySet();
        Iterator iter = set.iterator();
        while(iter.hasNext()){
        	Object key = iter.next();
        	SoftReferenceEntry value = (SoftReferenceEntry)(hash.get(key));
            if(value!=null){
            	Object obj = value.get();
        		if(obj != null && obj instanceof Bitmap){
        			((Bitmap)obj).recycle();
        		}
            }
        }
        hash.clear();  
    }  
  
    public int size(){  
        // Purges first, so entries the collector has already enqueued are not counted.
        expungeStaleEntries();  
        return hash.size();  
    }  
  
    public Set entrySet() {  
       throw new UnsupportedOperationException();  
    }  
  
    /**
     * Keeps its key so a reference polled from the queue can find and remove its own map slot.
     */
    private static class SoftReferenceEntry extends SoftReference{ 
        private final Object key;
        private SoftReferenceEntry (Object referent, Object key, ReferenceQueue queue) {  
            super (referent, queue);     
            this.key = key;
        }
    }

}
