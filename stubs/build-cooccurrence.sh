#!/usr/bin/env bash
# Builds the CPU stand-in of the CUDA co-occurrence library (stubs/cudaCooccurenceMatrix.c) into bin/,
# where QuariTo.ImageProcessing.CooccurenceMatrix loads it. Run from the repository root.
set -euo pipefail
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p bin
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o bin/cudaCooccurenceMatrix.so stubs/cudaCooccurenceMatrix.c
