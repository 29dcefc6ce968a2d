/*
 * Holds a literal's text plus either a language or a datatype, derived from one tag string.
 * Equality and hashing cover text, language and type, so the same text with different tags gives
 * different literals.
 */
package com.fenrerix.core.rdf;

   /**
    * Represents a literal string literal. Literals can include a @de language tag (not a URI) or
    * a type.
    *
    */
   public class Literal extends Value {

	   public Literal(String text, String tag) {
	       super(text);
	       // A tag "@de" gives language "de", and such a literal still gets the xsd:string type
	       // from the next line. A null tag, or one with neither prefix, leaves language null.
	       language = tag != null && tag.startsWith("@") ? tag.substring(1).intern() : null;
	       type = tag != null && tag.startsWith("^^") ? tag.substring(2).intern() : SCHEMA_STRING_TYPE;
       }

      private final String language;
      private final String type;

       public static final String SCHEMA_STRING_TYPE = "http://www.w3.org/2001/XMLSchema#string";

      public String getLanguage() {
          return language;
      }

       public String getType() {
           return type;
       }

       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           if (!(o instanceof Literal)) return false;

           Literal literal = (Literal) o;

           if (get() != null ? !get().equals(literal.get()) : literal.get() != null) return false;
           if (language != null ? !language.equals(literal.language) : literal.language != null)
               return false;
           return type != null ? type.equals(literal.type) : literal.type == null;

       }

       @Override
       public int hashCode() {
           int result = language != null ? language.hashCode() : 0;
           result = 31 * result + (type != null ? type.hashCode() : 0);
           result = 31 * result + (get() != null ? get().hashCode() : 0);
           return result;
       }

       @Override
       public String toString() {
           // Prints the language if one is set, otherwise the type. Because type defaults to
           // xsd:string, an untagged literal shows the full xsd:string URI.
           return "\"" + get() +"\"" + (language != null ? "@" + language : "^^" + type);
       }

   }
