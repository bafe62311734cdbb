#!/bin/bash
# Writes the question bank res/raw/xaa..xaj into the folder given: placeholder questions, one a
# line (category, id, correct 0-4, A..E, question, answered, errors, timed, tab-separated), 350 for
# each of the 55 specialities and 5400 for the last category (Medicina Generale), 24650 in all.
set -e
out="$1"
mkdir -p "$out"
awk -v out="$out" 'BEGIN {
  split("xaa xab xac xad xae xaf xag xah xai xaj", names, " ");
  total = 55 * 350 + 5400; per = int((total + 9) / 10); n = 0;
  for (c = 0; c <= 55; c++) {
    last = (c == 55) ? 5400 : 350;
    for (i = 1; i <= last; i++) {
      file = out "/" names[int(n / per) + 1];
      printf "%d\t%d\t%d\tRisposta A\tRisposta B\tRisposta C\tRisposta D\tRisposta E\tDomanda %d della categoria %d: quale risposta è giusta?\t0\t0\t0\n", c, i, (c + i) % 5, i, c > file;
      n++;
    }
  }
}'
