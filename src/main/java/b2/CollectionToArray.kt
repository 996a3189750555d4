/*
 * Copies a collection into an array while trusting the iterator, not the reported size, so
 * elements added or removed during copying still give exactly the elements seen. Both functions
 * run the same loop: fill the next slot, grow by about half when full and more remain, and trim to
 * the count when the iterator stops early. JvmName sets the Java class holding both functions.
 */
@file:JvmName("CollectionToArray")

package b2


/** Shared empty result of [toArray]. */
@JvmField
val EMPTY: Array<Any?> = arrayOfNulls <Any> (0)


/**
 * Converts to an Object single-dimensional array.
 *
 * Returns the shared empty array when the collection is empty. The result grows or shrinks
 * when the collection changes its size while it is being copied.
 */
fun toArray (collection: Collection <*>): Array <Any?>
{
    // The size only sets the starting capacity; the iterator decides how many elements the result
    // holds.
    val sz: Int = collection.size
    // Stays EMPTY when the size is 0 or the iterator is empty at once, so no array is allocated
    // then.
    var arr: Array <Any?> = EMPTY
    if( sz != 0 )
    {
        val iter: Iterator <*> = collection.iterator ()
        if( iter.hasNext () )
        {
            arr = arrayOfNulls <Any> (sz)
            var i = 0
            while( true )
            {
                val count = i + 1
                arr[i] = iter.next ()
                // Example: size 3 but a fourth element shows up during copying: at count 3 the
                // array is full, growth gives (9 + 1) ushr 1 = 5 slots, and the loop ends with
                // copyOf(4).
                if( count >= arr.size )
                {
                    if(! iter.hasNext ())  return  arr

                    // Grows by about half: count 10 gives 31 ushr 1 = 15. The unsigned shift stays
                    // exact while count * 3 + 1 fits in 32 unsigned bits; past that the value
                    // wraps to at most count and the length is capped.
                    var newLen = ((count * 3) + 1) ushr 1  // grows the length by half
                    if( newLen <= count )
                    {
                        newLen = 2147483645
                        if( count >= 2147483645 )
                        {
                            throw  OutOfMemoryError ()
                        }
                    }

                    arr = arr.copyOf (newLen)
                }
                else if(! iter.hasNext ())
                {
                    // Example: size 3 but only two elements come: count 2 is below length 3, so a
                    // two-slot copy is returned.
                    return  arr.copyOf (count)
                }
                i = count
            }
        }
    }

    return  arr
}


// ------- //////////////////////////////////////////////// -------


/**
 * Converts to an array of the given array's type.
 *
 * The elements are stored in the given array when they fit, otherwise in a new array of the
 * same component type. When the given array is longer than the elements, the slot after the
 * last element is set to null.
 */
fun toArray (collection: Collection <*>, array: Array <Any?>): Array <Any?>
{
    val sz: Int = collection.size
    if( sz == 0 )
    {
        // Clearing slot 0 marks the end of the empty contents for a caller that reads up to the
        // first null.
        if( array.size > 0 )
        {
            array[0] = null
        }
        return  array
    }

    val iter: Iterator <*> = collection.iterator ()
    if(! iter.hasNext ())
    {
        if( array.size > 0 )
        {
            array[0] = null
        }
        return  array
    }

    @Suppress("UNCHECKED_CAST")
    var arr: Array <Any?> =
        if( sz <= array.size ) {
            // Reused only when the reported size fits; if the collection grows past it, copyOf
            // below switches to a new array.
            array
        }
        else {
            // Reflection keeps the caller's component type, so storing an element of another type
            // throws ArrayStoreException.
            java.lang.reflect.Array.newInstance (array.javaClass.componentType, sz) as Array <Any?>
        }

    var i = 0
    while( true )
    {
        val count = i + 1
        arr[i] = iter.next ()

        if( count >= arr.size )
        {
            if(! iter.hasNext ())
            {
                return  arr
            }

            var newLen = ((count * 3) + 1) ushr 1 // grows the length by half
            if( newLen <= count )
            {
                newLen = 2147483645
                if( count >= 2147483645 )
                {
                    throw  OutOfMemoryError ()
                }
            }

            // copyOf keeps the runtime component type, so the grown array is still of the caller's
            // type.
            arr = arr.copyOf (newLen)
        }
        else if(! iter.hasNext ())
        {
            // From here on, the given array holds the elements and has room to spare.
            if( arr === array )
            {
                // Only the slot after the last element is cleared; later slots of the caller's
                // array keep their old contents.
                array[count] = null
                return  array
            }

            return  arr.copyOf (count)
        }
        i = count
    }
}
