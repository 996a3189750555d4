/*
 * Renders libraries as space-separated "name/version" text. The constructor fixes a description
 * from the given set, and getDescription adds whatever the holder's shared HashSet holds at call
 * time. That set is only read inside blocks synchronized on the set object itself.
 */
package app.libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionSet {
   public final String description;
   public final ValueHolder holder;

   public LibraryVersionSet(Set<LibraryVersion> libraries, ValueHolder holder) {
      this.description = formatLibraries(libraries);
      this.holder = holder;
   }

   /**
    * Entries come out in the set's iteration order, with a space written only while another entry
    * follows: {a/1, b/2} gives "a/1 b/2", and an empty set gives "".
    */
   public static String formatLibraries(Set<LibraryVersion> libraries) {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = libraries.iterator();

      while(iterator.hasNext()) {
         LibraryVersion library = (LibraryVersion)iterator.next();
         builder.append(library.libraryName);
         builder.append('/');
         builder.append(library.version);
         if(iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   public final String getDescription() {
      ValueHolder registered = this.holder;
      Set libraries;
      // Takes the lock on the shared set so the emptiness check does not race a concurrent add.
      synchronized((HashSet)registered.value) {
         libraries = Collections.unmodifiableSet((HashSet)registered.value);
      }

      // With nothing registered the fixed description is returned as is; otherwise the result is
      // description, one space, then the registered entries, e.g. "a/1" plus {c/3} gives "a/1
      // c/3".
      if(libraries.isEmpty()) {
         return this.description;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(this.description);
         builder.append(' ');
         Set registeredLibraries;
         // A copy taken under the lock, so entries added meanwhile can't break the formatting.
         synchronized((HashSet)registered.value) {
            registeredLibraries = new HashSet((HashSet)registered.value);
         }

         builder.append(formatLibraries(registeredLibraries));
         return builder.toString();
      }
   }
}
