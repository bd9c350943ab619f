/*
 * Builds a random string of hexadecimal characters, mixing lowercase and uppercase letters, whose
 * length lies between min and max inclusive.
 */
package net.galmerio.www.galmerio;

import java.util.Random;

public class RandomHexUtil {
        public static String randomHexString(int min, int max) {
            Random rand = new Random();
            // The length is uniform over min..max. For min 8 and max 12, nextInt(5) gives 0 to 4,
            // so 8 to 12 characters. If max is below min, the bound is not positive and nextInt
            // throws.
            int numChars = min + rand.nextInt(max - min + 1);
            String hex = "";
            for (int i = 0; i < numChars; ++i) {
                int base, range;
                // Each class has a one-third chance, so a given digit appears with chance 1/30 and
                // a given letter with 1/18. The default never runs because nextInt(3) returns only
                // 0 to 2.
                switch (rand.nextInt(3)) {
                    case 0:
                        base = '0';
                        range = 10;
                        break;
                    case 1:
                        base = 'a';
                        range = 6;
                        break;
                    case 2:
                        base = 'A';
                        range = 6;
                        break;
                    default:
                        base = 0;
                        range = 10;
                        break;
                }
                hex += (char) (base + rand.nextInt(range));
            }
            return hex;
        }
    }
