/*
 * Holds one question with its choices and per-question counters, plus a permutation that maps
 * displayed positions to original choice indexes.
 */
package com.elnorio.specexamdemo;

public class Question {

    public static final int max_choices = 5;
    
    public String question;
    public String[] choiches = new String[max_choices];
    public int correct;
    public int category;
    public int id;
    public int errors;
    public int answered;
    public int timed;
    public int starred;

    /**
     * shuffle[p] is the original index shown at position p. It starts as the identity, and swaps
     * keep it a permutation.
     */
    private int shuffle[] = new int[max_choices];
    
    public Question() {
        unshuffle();
    }

    public String getChoice(int a) {
        return choiches[shuffle[a]];
    }

    /**
     * Returns the displayed position of the correct choice. For example, shuffle [1,0,2,3,4] with
     * correct 0 gives 1. Returns -1 if correct is outside 0..4.
     */
    public int getCorrect() {
        for (int c = 0; c < max_choices; c++) {
            if (shuffle[c] == correct) {
                return c;
            }
        }
        return -1;
    }

    public int getOriginal(int gess) {
        return shuffle[gess];
    }
    
    /**
     * Each position swaps with the next one, wrapping from 4 to 0, when a random digit from 0 to 9
     * is even, which happens about half the time.
     */
    public void shuffle() {
        for (int i = 0; i < max_choices; i++) {
            if (((int)(Math.random()*10))%2 == 0) {
                int p = shuffle[i];
                shuffle[i] = shuffle[(i+1)%max_choices];
                shuffle[(i+1)%max_choices] = p;
            }
        }        
    }

    public void unshuffle() {
        for (int i = 0; i < max_choices; i++) {
            shuffle[i] = i;
        }
    }
    
    @Override
    public String toString() {
        return "" + id 
               + "/" + category 
               + " [" + errors + ", " + answered + ", " + timed + "]"
               + "+"
               + "[" + shuffle[0] + "," + shuffle[1] + "," + shuffle[2] + "," + shuffle[3] + "," + shuffle[4] + "]";
    }
    
}
