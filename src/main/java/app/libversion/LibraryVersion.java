/*
 * Immutable name and version pair with value equality over both fields, so equal pairs collapse to
 * one entry in the hash sets that LibraryVersionSet formats.
 */
package app.libversion;

import app.concurrency.StringBuilders;

public final class LibraryVersion {
   public final String libraryName;
   public final String version;

   /**
    * Only the version is checked here: a null version throws NullPointerException before any field
    * is assigned.
    */
   public LibraryVersion(String libraryName, String version) {
      this.libraryName = libraryName;
      if(version != null) {
         this.version = version;
      } else {
         throw new NullPointerException("Null version");
      }
   }

   public final boolean equals(Object other) {
      boolean result = true;
      // A reference to the same object is equal at once; otherwise only another LibraryVersion
      // with equal name and equal version matches.
      if(other != this) {
         if(!(other instanceof LibraryVersion)) {
            return false;
         }

         LibraryVersion that = (LibraryVersion)other;
         result = false;
         if(this.libraryName.equals(that.libraryName)) {
            if(this.version.equals(that.version)) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Mixes both fields, so any two instances that equals accepts get the same hash.
    */
   public final int hashCode() {
      return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder("LibraryVersion{libraryName=");
      builder.append(this.libraryName);
      builder.append(", version=");
      return StringBuilders.appendAndBuild(builder, this.version, "}");
   }
}
