/*
 * Stand-in for the game's own native libraries (the game engine, not rebuilt): the build compiles
 * this empty file into the blank librexruntime.so and libmain.so, so that their load really happens.
 */
