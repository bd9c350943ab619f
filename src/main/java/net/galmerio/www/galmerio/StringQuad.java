/*
 * Holds four strings in package-visible fields, all set by the constructor without any null
 * checks.
 */
package net.galmerio.www.galmerio;

public class StringQuad {
    String first;
    String second;
    String third;
    String fourth;
    StringQuad(String one, String two, String three, String four){
        this.first = one;
        this.second = two;
        this.third = three;
        this.fourth = four;
    }
}
