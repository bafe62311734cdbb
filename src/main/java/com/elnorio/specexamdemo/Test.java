/*
 * Holds the state of one quiz, serialized to JSON through gson. A FULL test covers the contiguous
 * ids from..to within categories[0], while the other types use the parallel arrays categories and
 * ids. cq is the current position and ans records each answer. answerQuestion updates the counters
 * and the per-question timing and stores the question through DB.put. reset either restarts the
 * test or narrows it to the questions answered wrongly or skipped, turning it into a CUSTOM test.
 */
package com.elnorio.specexamdemo;

import com.elnorio.abcde.Abcde;

public class Test {
	public static final int SIMULATION = 0;
	public static final int FULL = 1;
	public static final int CUSTOM = 2;
	public static final int ERROR = -1;

	public int time;
	public int[] ans;
	public int[] ids;
	public int correct;
	public int errors;
	public int passed;
	public int cq;
	public int from;
	public int to;
    public int passedTime;
    public int shuffled;
    public int[] categories;
    public int mean_time;
    public int type = ERROR;
	
	public Test() {
		
	}
	
	/**
	 * Only SIMULATION tests get a score, so 10 correct and 4 errors give 9.0. Other types return
	 * NaN.
	 */
	public float getScore() {
		if(type==SIMULATION) {
			return correct-0.25F*errors;
		}
		return Float.NaN;
	}
	
	public boolean isFinished() {
		// Finished once every question has been counted exactly once as correct, wrong or skipped.
		return (getSize()==(errors+correct+passed));
	}
	
	public Question question() {
		Question q = null;
		if(type == FULL) { // if it's a full simulation then cq is the offset from the first question
			if(cq < getSize()) {
				q= DB.get(categories[0],from+cq);
				if(shuffled>0) {
					q.shuffle();
				}
			} else {
				return null;
			}
		} else {
			if(cq < ids.length) {
				// categories and ids are parallel arrays indexed by cq.
				q= DB.get(categories[cq],ids[cq]);
				if(shuffled>0) {
					q.shuffle();
				}
			} else {
				return null;
			}
		}
		return q;
	}
	
	public void next() {
		cq++;
	}
	
	public void goToQuestion(int where) {
		// Out-of-range targets are ignored. An ERROR test has size 0, so its position never moves.
		if(where >= 0 && where < getSize()) {
			cq = where;
		}
	}
	
    /**
     *
     * Records that the user has answered to question qq, with answer bt. And also records the dtime
     * in ms
     *
     * @param qq
     *  The question
     * @param bt
     *  The user's answer
     * @param dtime
     *  The time when he started to read the answer
     */
	public void answerQuestion(Question qq,int bt,long dtime) {
		// ans is created on the first answer: a FULL test with from 3 and to 7 gets 5 slots, and
		// other types get one slot per id.
		if(ans==null) {
			if(type==FULL) {
				ans=new int[to-from+1];
			} else {
				ans=new int[ids.length];
			}
		}
		// A negative answer counts as skipped and is stored as -1.
		if( bt < 0) {
			passed+=1;
			ans[cq] = -1;
		} else {
			if(bt != qq.getCorrect()) {
				qq.errors+=1;
				errors+=1;
				// Both wrong and right answers store what getOriginal returns for bt rather than
				// bt itself.
				ans[cq] = qq.getOriginal(bt);
			} else {
				correct+=1;
				ans[cq] = qq.getOriginal(bt);
			}
		}
		
		int qt = (int)(System.currentTimeMillis()-dtime);
		// This is a running mean in integer math: timed 2000 over 3 answers plus a new 4000 gives
		// (6000+4000)/4 = 2500.
		qq.timed = (qq.timed*qq.answered+qt)/(qq.answered+1);
		qq.answered = qq.answered+1;
		DB.put(qq);
	}
	
	public int getSize() {
		if(type==FULL) {
			return to-from+1;
		} else if (type==ERROR) {
			return 0;
		}
		return ids.length;
	}

    public int getCurrentQuestion() {
        return cq;
    }
	
	public void shuffle(boolean b) {
		shuffled = (b?1:0);
	}
	
	public void save() {
		DB.put(this);
	}
	
	/**
	 * Passing false keeps the ans array but zeroes it. Passing true builds new arrays sized
	 * errors+passed.
	 */
	public void reset(boolean error_only) {
		cq = 0;
		if(!error_only) {
			if(ans!=null) {
				for(int i = 0;i<ans.length;i++) {
					ans[i] = 0;
				}
			}
		} else {
			// With no errors and no skips there is nothing to retry, so the test becomes ERROR and
			// its size is 0.
			if(errors+passed<=0) {
				type = ERROR;
			} else {
				int[] ncat;
				int[] nids;
				if(type==FULL) {
					type = CUSTOM;
					ncat=new int[errors+passed];
					nids=new int[errors+passed];
					int j=0;
					for(int i=from;i<=to;i++) {
						Question q = DB.get(categories[0],i);
						// A question is kept when the stored answer differs from its correct one,
						// and that covers skipped answers stored as -1.
						if(q != null && q.getCorrect()!=ans[i-from]) {
							ncat[j]=categories[0];
							nids[j]=i;
							j++;
						}
					}
					categories=ncat;
					ids=nids;
				} else {
					type = CUSTOM;
					ncat=new int[errors+passed];
					nids=new int[errors+passed];
					int j=0;
					// The loop also stops once j fills the new arrays.
					for(int i=0;i<ids.length && j<nids.length;i++) {
						Question q = DB.get(categories[i],ids[i]);
						if(q != null  && q.getCorrect()!=ans[i]) {
							ncat[j]=categories[i];
							nids[j]=ids[i];
							j++;
						}
					}
					categories=ncat;
					ids=nids;
				}
				ans = new int[errors+passed];
			}
		}
		// The counters and times are cleared in both modes.
		correct=0;
		errors=0;
		passed=0;
        mean_time = 0;
        passedTime = 0;
	}

	public String toJson() {
    	return Abcde.gson().toJson(this);
    }
	
}
