/*
 * Loads puzzle definitions from eleven raw text resources into static per-package SparseArrays and
 * serves them by package id and level number. preloadAll fills every array; until then
 * getLevelCount returns 0 and getPuzzleByNumber returns null. The arrays are shared static state,
 * so all callers see the same Puzzle objects, and unBuildAllPuzzle resets those objects in place.
 * getPuzzleByType maps a package id to its array and backs both getters, while getPackageName maps
 * the same ids to string resources.
 */
package com.galtalix.Tangram.data;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.galtalix.Tangram.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PuzzleStore {
	static final String	TAG	= PuzzleStore.class.getSimpleName();
	
	/**
	 * Package ids run from 1 to 11 with no gaps, and each is paired with the raw file that follows
	 * it.
	 */
	public static final int	PUZZLE_ANIMALS1	= 1;
	private static final int	PUZZLE_ANIMALS1_FILE = R.raw.animals1;
	public static final int	PUZZLE_ANIMALS2	= 2;
	private static final int	PUZZLE_ANIMALS2_FILE	= R.raw.animals2;
	public static final int	PUZZLE_ANIMALS3	= 3;
	private static final int	PUZZLE_ANIMALS3_FILE	= R.raw.animals3;
	public static final int	PUZZLE_BUILDINGS	= 4;
	private static final int	PUZZLE_BUILDINGS_FILE	= R.raw.buildings;
	public static final int	PUZZLE_ENGINE	= 5;
	private static final int	PUZZLE_ENGINE_FILE	= R.raw.engine;
	public static final int	PUZZLE_PEOPLE1	= 6;
	private static final int	PUZZLE_PEOPLE1_FILE	= R.raw.people1;
    public static final int	PUZZLE_PEOPLE2	= 7;
    private static final int	PUZZLE_PEOPLE2_FILE	= R.raw.people2;
    public static final int	PUZZLE_SIMILAR	= 8;
    private static final int	PUZZLE_SIMILAR_FILE	= R.raw.similar;
    public static final int	PUZZLE_SYMBOLS	= 9;
    private static final int	PUZZLE_SYMBOLS_FILE	= R.raw.symbols;
    public static final int	PUZZLE_PACKAGE1	= 10;
    private static final int	PUZZLE_PACKAGE1_FILE	= R.raw.package1;
    public static final int	PUZZLE_PACKAGE2	= 11;
    private static final int	PUZZLE_PACKAGE2_FILE	= R.raw.package2;

 	/**
 	 * Each array maps a level number, counted from 0 in file order, to the Puzzle parsed from that
 	 * package's file.
 	 */
 	private static SparseArray<Puzzle> mPuzzlesAnimals1 = new SparseArray<Puzzle>();
	private static SparseArray<Puzzle> mPuzzlesAnimals2 = new SparseArray<Puzzle>();
	private static SparseArray<Puzzle> mPuzzlesAnimals3 = new SparseArray<Puzzle>();
     private static SparseArray<Puzzle> mPuzzlesBuildings = new SparseArray<Puzzle>();
	 private static SparseArray<Puzzle> mPuzzlesEngine = new SparseArray<Puzzle>();
	 private static SparseArray<Puzzle> mPuzzlesPeople1 = new SparseArray<Puzzle>();
     private static SparseArray<Puzzle> mPuzzlesPeople2 = new SparseArray<Puzzle>();
     private static SparseArray<Puzzle> mPuzzlesSimilar = new SparseArray<Puzzle>();
     private static SparseArray<Puzzle> mPuzzlesSymbols = new SparseArray<Puzzle>();
     private static SparseArray<Puzzle> mPuzzlesPackage1 = new SparseArray<Puzzle>();
    private static SparseArray<Puzzle> mPuzzlesPackage2 = new SparseArray<Puzzle>();

	
	 /**
	  * Reads the file as records of three lines: a name, the puzzle text, and a third line that is
	  * read and discarded. Each record is appended under the next number, so a file of 3 records
	  * gives keys 0, 1 and 2. An IOException stops reading and keeps the puzzles already added.
	  * SparseArray.append falls back to put for a key that is not larger than the last one, so
	  * reloading a filled array replaces entries that have the same numbers.
	  */
	 private static void	preloadPuzzle( Context context, int puzzleFile, SparseArray<Puzzle> mPuzzle)	{
		int number = 0;
		try {
			InputStream inputStream = context.getResources().openRawResource(puzzleFile);
			
             InputStreamReader streamReader = new InputStreamReader(inputStream);
             
             BufferedReader reader = new BufferedReader(streamReader);

             while(true){
            	 String strName = reader.readLine();
            	 if (strName == null)
            		 break;
            	 
                 String strPuzzle = reader.readLine();
                 
            	 Puzzle puzzle = new Puzzle(strName, strPuzzle);
            	 mPuzzle.append(number, puzzle);

            	 reader.readLine();
            	 
            	 number++;
             }
             inputStream.close();
		} catch (IOException ioex){
			ioex.printStackTrace();
		}

	}

    /**
     * Loads the packages one after another on the calling thread, and must run before any lookup
     * will find puzzles.
     */
    public static void preloadAll(Context context) {
        long begin_time = SystemClock.currentThreadTimeMillis();

        preloadPuzzle(context, PUZZLE_ANIMALS1_FILE, mPuzzlesAnimals1);
        preloadPuzzle(context, PUZZLE_ANIMALS2_FILE, mPuzzlesAnimals2);
        preloadPuzzle(context, PUZZLE_ANIMALS3_FILE, mPuzzlesAnimals3);
        preloadPuzzle(context, PUZZLE_BUILDINGS_FILE, mPuzzlesBuildings);
        preloadPuzzle(context, PUZZLE_ENGINE_FILE, mPuzzlesEngine);
        preloadPuzzle(context, PUZZLE_PEOPLE1_FILE, mPuzzlesPeople1);
        preloadPuzzle(context, PUZZLE_PEOPLE2_FILE, mPuzzlesPeople2);
        preloadPuzzle(context, PUZZLE_SIMILAR_FILE, mPuzzlesSimilar);
        preloadPuzzle(context, PUZZLE_SYMBOLS_FILE, mPuzzlesSymbols);
        preloadPuzzle(context, PUZZLE_PACKAGE1_FILE, mPuzzlesPackage1);
        preloadPuzzle(context, PUZZLE_PACKAGE2_FILE, mPuzzlesPackage2);

        long end_time = SystemClock.currentThreadTimeMillis();
        long elapsed = end_time - begin_time;
    }

    /**
     * Returns the shared array itself, so changes made through it reach every caller. An unknown
     * id gives null, which the getters below turn into 0 or null.
     */
    private static SparseArray<Puzzle> getPuzzleByType(int packageType){
        SparseArray<Puzzle> mPuzzle;

        switch (packageType) {
            case PUZZLE_ANIMALS1:
                mPuzzle = mPuzzlesAnimals1;
                break;
            case PUZZLE_ANIMALS2:
                mPuzzle = mPuzzlesAnimals2;
                break;
            case PUZZLE_ANIMALS3:
                mPuzzle = mPuzzlesAnimals3;
                break;
            case PUZZLE_BUILDINGS:
                mPuzzle = mPuzzlesBuildings;
                break;
            case PUZZLE_ENGINE:
                mPuzzle = mPuzzlesEngine;
                break;
            case PUZZLE_PEOPLE1:
                mPuzzle = mPuzzlesPeople1;
                break;
            case PUZZLE_PEOPLE2:
                mPuzzle = mPuzzlesPeople2;
                break;
            case PUZZLE_SIMILAR:
                mPuzzle = mPuzzlesSimilar;
                break;
            case PUZZLE_SYMBOLS:
                mPuzzle = mPuzzlesSymbols;
                break;
            case PUZZLE_PACKAGE1:
                mPuzzle = mPuzzlesPackage1;
                break;
            case PUZZLE_PACKAGE2:
                mPuzzle = mPuzzlesPackage2;
                break;
            default:
                mPuzzle = null;
                break;
        }

        return mPuzzle;
    }

    /**
     * Maps a package id to the string resource of its name. An unknown id gives -1, so a caller
     * must test for it before passing the value to a resource lookup.
     */
    public static int getPackageName(int packageType){
       int packageName;

        switch (packageType) {
            case PUZZLE_ANIMALS1:
                packageName = R.string.puzzle_animals1;
                break;
            case PUZZLE_ANIMALS2:
                packageName = R.string.puzzle_animals2;
                break;
            case PUZZLE_ANIMALS3:
                packageName = R.string.puzzle_animals3;
                break;
            case PUZZLE_BUILDINGS:
                packageName = R.string.puzzle_buildings;
                break;
            case PUZZLE_ENGINE:
                packageName = R.string.puzzle_engine;
                break;
            case PUZZLE_PEOPLE1:
                packageName = R.string.puzzle_people1;
                break;
            case PUZZLE_PEOPLE2:
                packageName = R.string.puzzle_people2;
                break;
            case PUZZLE_SIMILAR:
                packageName = R.string.puzzle_similar;
                break;
            case PUZZLE_SYMBOLS:
                packageName = R.string.puzzle_symbols;
                break;
            case PUZZLE_PACKAGE1:
                packageName = R.string.puzzle_package1;
                break;
            case PUZZLE_PACKAGE2:
                packageName = R.string.puzzle_package2;
                break;
            default:
                packageName = -1;
                break;
        }
		
		return packageName;
	}

    /**
     * For example, a package whose file held three records gives 3.
     */
    public static int	getLevelCount( int packageType)
    {
        SparseArray<Puzzle> mPuzzle;
        mPuzzle = getPuzzleByType(packageType);
        return (mPuzzle != null) ? mPuzzle.size() : 0;
    }
	
	/**
	 * Valid numbers run from 0 to getLevelCount(packageType) - 1. Any other number, an unknown id
	 * or a call made before loading gives null.
	 */
	public static Puzzle	getPuzzleByNumber(int packageType, int number)
	{
		Puzzle puzzle;
        SparseArray<Puzzle> mPuzzle;
        mPuzzle = getPuzzleByType(packageType);

        puzzle = (mPuzzle != null) ? mPuzzle.get(number) : null ;
		
		return puzzle;
	}

	/**
	 * Fixed at 11, matching ids 1 to 11. Adding a package also needs a new case in both switches
	 * and a new line in preloadAll and unBuildAllPuzzle.
	 */
	public static int	getPackagesCount()
	{
		int iRet = 11;
		
		return iRet;
	}

      /**
       * Uses the index as the key, which works because preloadPuzzle stores keys 0 to size-1 with
       * no gaps. Each puzzle is unbuilt in place, and the array keeps its entries.
       */
      private static void upBuildPuzzle(SparseArray<Puzzle> mPuzzle){
          for (int i=0; i<mPuzzle.size(); i++)
          {
              mPuzzle.get(i).unBuild();
          }
      }

      public static void unBuildAllPuzzle(){
          upBuildPuzzle(mPuzzlesAnimals1);
          upBuildPuzzle(mPuzzlesAnimals2);
          upBuildPuzzle(mPuzzlesAnimals3);
          upBuildPuzzle(mPuzzlesBuildings);
          upBuildPuzzle(mPuzzlesEngine);
          upBuildPuzzle(mPuzzlesPeople1);
          upBuildPuzzle(mPuzzlesPeople2);
          upBuildPuzzle(mPuzzlesSimilar);
          upBuildPuzzle(mPuzzlesSymbols);
          upBuildPuzzle(mPuzzlesPackage1);
          upBuildPuzzle(mPuzzlesPackage2);
      }
}
