package com.quanetia.zenvito.shared.utils;

import com.quanetia.zenvito.platform.TCPlatformLog;
import com.quanetia.zenvito.shared.model.TCAbstractContent;
import com.quanetia.zenvito.shared.model.TCCard;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/* 
 
 DESCRIPTION:
    
 These are the functions related to learning the cards:
 knowing when they're learned, how many right answers
 they need in each training mode, and counting the
 right and wrong answers.
 
 INSTRUCTIONS FOR USE:
 
 * Properties and functions are all class-level; there is no
 need to instantiate this utilities class.
 
 */
public final class TCCardTrainingUtils
{
    private static final String LOG_TAG = "TCCardTrainingUtils";
	// MACROS FOR "MODES" IN WHICH A USER CAN LEARN THE WORD
    public static final int MODE_TRANSLATION        = 0; // NB do not change values
    public static final int MODE_READING_TRADITIONAL= 1;
    public static final int MODE_READING_SIMPLIFIED = 2;
    public static final int MODE_RECOGNITION        = 3;
    public static final int MODE_DICTATION_SIMPLIFIED = 4;
    public static final int MODE_DICTATION_TRADITIONAL = 5;
    /**
     * Not part of ALL_MODES, so it never counts as a valid mode; setWithModes turns it into the
     * empty set.
     */
    public static final int MODE_INTERNAL_RANDOM    = 8;
    
    /**
     * Indexed by mode number. The two filler entries at 6 and 7 keep MODE_INTERNAL_RANDOM at index
     * 8.
     */
    public static final String DEBUG_TRAINING_MODE_NAMES[] = { "Translation",
        "Reading (T)", "Reading (S)", "Recognition", "Dictat. (S)", "Dictat. (T)", "Not a mode!", "Not a mode!", "Any mode OK" };
    public static final int[] ALL_MODES = { MODE_TRANSLATION, MODE_READING_TRADITIONAL, MODE_READING_SIMPLIFIED, MODE_RECOGNITION, MODE_DICTATION_SIMPLIFIED, MODE_DICTATION_TRADITIONAL };
    public static final int[] ALL_SIMPLIFIED_MODES = { MODE_TRANSLATION, MODE_READING_SIMPLIFIED, MODE_RECOGNITION, MODE_DICTATION_SIMPLIFIED };
    public static final int[] ALL_TRADITIONAL_MODES = { MODE_TRANSLATION, MODE_READING_TRADITIONAL, MODE_RECOGNITION, MODE_DICTATION_TRADITIONAL };
    /**
     * The learning conditions are compared with ==, so a combined value such as 3 counts as
     * unknown.
     */
    public static final int LEARNING_CONDITION_RELAXED = 1;
    public static final int LEARNING_CONDITION_NORMAL = 2;
    public static final int LEARNING_CONDITION_STRICT = 4;
    
    /**
     * Either ';' or ',' separates translation components.
     */
    private static final String TRANSLATION_COMPONENTS_SEPARATOR = "[;,]";
    
    // convenience method to check status
    public static boolean isCardTrainable (TCCard card)
    {
        // A null card is never trainable.
        if( card == null )
        {
            return false;
        }
        else
        {
            return isCardTrainable(card.getStatus());
        }
    }

    // get recommended sleeping days according to round and number of successive errors
    public static int getRecommendedSleepingDays (int currentLearningRound, int consecutiveMistakes)
    {
        int sleepingDays;
        // Example for round 3: no mistakes gives 2^3 * 5 = 40 days, and 2 mistakes give 2 * 8 = 16
        // days. One mistake therefore gives a fifth of the no-mistake interval.
        if (consecutiveMistakes == 0)
        {
            // 5 * 2 to the X where X is the current round, for 5 to 160 days for rounds 0 to 5.
            int numDays = (int)Math.pow(2.0f, currentLearningRound);
            sleepingDays = numDays * 5;
        }
        else
        {
            int numDays = (int)Math.pow(2.0f, currentLearningRound);
            sleepingDays = consecutiveMistakes * numDays;
        }
        return sleepingDays;
    }
    
    // Half the current sleeping days, rounded up, plus one.
    public static int getSleepingDaysRequiredForNextRound (int currentSleepingDays)
    {
        // Examples: 10 gives 6, 7 gives ceil(3.5) + 1 = 5, and 0 gives 1.
        return (int)Math.ceil(0.5 * currentSleepingDays) + 1;
    }
    
    // Get alternative sleeping intervals; the first is always 0, i.e. now.
    // If limitToTwoOptions is TRUE, only 0, the current value and (from 4 days on) half of it are offered.
    public static int[] getSleepingDayAlternatives (int currentSleepingDays, boolean limitToTwoOptions)
    {
        int[] sleepingDayChoices = null;
        // Examples: 3 gives {0, 3}, 10 gives {0, 5, 10}, and 9 gives {0, 4, 9} because of integer
        // division.
        if ((limitToTwoOptions))
        {
            // sleeping days could be 0 at this point, maybe.
            if ((currentSleepingDays < 4))
            {
                int[] newChoices = new int[2];
                newChoices[0] = 0;
                newChoices[1] = currentSleepingDays;
                sleepingDayChoices = newChoices;
            }
            else
            {
                int[] newChoices = new int[3];
                newChoices[0] = 0;
                newChoices[1] = (currentSleepingDays / 2);
                newChoices[2] = currentSleepingDays;
                sleepingDayChoices = newChoices;
            }
        }
        else
        {
            // Short intervals get the fixed choices 0,1,2,3,4.
            if ((currentSleepingDays == 0) || (currentSleepingDays == 1) || (currentSleepingDays == 2) || (currentSleepingDays == 3))
            {
                int[] newChoices = {0,1,2,3,4};
                sleepingDayChoices = newChoices;
            }
            else
            {
                // 0, the minimum for the next round less one, current (1x), current mirrored beyond that, and double (2x).
                int minSpacedRepetition = TCCardTrainingUtils.getSleepingDaysRequiredForNextRound(currentSleepingDays);
                int[] newChoices = new int[5];
                newChoices[0] = 0;
                newChoices[1] = (minSpacedRepetition - 1);
                newChoices[2] = currentSleepingDays;
                newChoices[3] = (newChoices[2] - newChoices[1]) + newChoices[2];
                newChoices[4] = (newChoices[2] * 2);
                sleepingDayChoices = newChoices;
            }
        }
        
        return sleepingDayChoices;
    }
    
    /**
     * True when the two items share a field that matters in the given mode; unknown modes never
     * match. Both items and the fields read for the mode must be non-null, since they are
     * dereferenced directly.
     */
    public static boolean contentPartsMatchInMultiChoiceTrainingMode (TCAbstractContent firstItem, TCAbstractContent secondItem, int trainingMode)
	{
        boolean partsMatched = false;
		switch (trainingMode)
        {
            case MODE_TRANSLATION:
				partsMatched = TCStringUtils.componentsSharedIgnoreCase(firstItem.getTranslation(), secondItem.getTranslation(), TRANSLATION_COMPONENTS_SEPARATOR) || firstItem.getPinyin().equals(secondItem.getPinyin());
                break;
            case MODE_READING_SIMPLIFIED:
				partsMatched = firstItem.getChineseSimplified().equals(secondItem.getChineseSimplified()) || TCStringUtils.componentsSharedIgnoreCase(firstItem.getTranslation(), secondItem.getTranslation(), TRANSLATION_COMPONENTS_SEPARATOR);
                break;
            case MODE_READING_TRADITIONAL:
                partsMatched = firstItem.getChineseTraditional().equals(secondItem.getChineseTraditional()) || TCStringUtils.componentsSharedIgnoreCase(firstItem.getTranslation(), secondItem.getTranslation(), TRANSLATION_COMPONENTS_SEPARATOR);
                break;
            case MODE_RECOGNITION:
				partsMatched = firstItem.getPinyin().equals(secondItem.getPinyin()) || TCStringUtils.componentsSharedIgnoreCase(firstItem.getTranslation(), secondItem.getTranslation(), TRANSLATION_COMPONENTS_SEPARATOR);
                break;
            case MODE_DICTATION_SIMPLIFIED:
				partsMatched = firstItem.getPinyin().equals(secondItem.getPinyin()) || firstItem.getChineseSimplified().equals(secondItem.getChineseSimplified());
                break;
			case MODE_DICTATION_TRADITIONAL:
				partsMatched = firstItem.getPinyin().equals(secondItem.getPinyin()) || firstItem.getChineseTraditional().equals(secondItem.getChineseTraditional());
                break;
            default:
                // Should never happen...
                partsMatched = false;
                break;
        }
		return partsMatched;
	}
    
    // The part of the content shown as a multiple choice answer in the given training mode
    public static String getMultiChoiceAnswerPartInTrainingMode (TCAbstractContent content, int trainingMode, int minimumRomanisationType)
	{
        // minimumRomanisationType is only used in translation mode. Unknown modes give an empty
        // string.
        String answerPart = "";
		switch (trainingMode)
        {
			case MODE_TRANSLATION:
				answerPart = content.getRomanisationOfType(minimumRomanisationType);
                break;
            case MODE_READING_SIMPLIFIED:
			case MODE_READING_TRADITIONAL:
            case MODE_RECOGNITION:
				answerPart = content.getTranslation();
                break;
			case MODE_DICTATION_SIMPLIFIED:
				answerPart = content.getChineseSimplified();
				break;
			case MODE_DICTATION_TRADITIONAL:
				answerPart = content.getChineseTraditional();
                break;
            default:
                // Should also never happen...
                answerPart = "";
                break;
        }
        
        return answerPart;
    }
    
    // check if the mode is one of ALL_MODES
    public static boolean isModeValid (int trainingMode)
    {
        // MODE_INTERNAL_RANDOM is not valid because setWithAllModes has no bit for it.
        return isModeInSet(trainingMode, setWithAllModes());
    }
    
    // Return array of mode numbers given a mode set.
    // Can include internal random (useful for cards menu generation).
    public static int[] modesInSet (int trainingModeSet, boolean includeInternalRandom)
    {
        // One slot more than ALL_MODES, to leave room for MODE_INTERNAL_RANDOM.
        int[] modes = new int[ALL_MODES.length + 1];
        int numModes = 0;
        // Results come out in ALL_MODES order, which is ascending mode number.
        for( int mode : ALL_MODES )
        {
            if( TCCardTrainingUtils.isModeInSet(mode, trainingModeSet))
            {
                modes[numModes] = mode;
                ++numModes;
            }
        }
        
        if( includeInternalRandom && !ArrayUtils.contains(modes, MODE_INTERNAL_RANDOM) )
        {
            modes[numModes] = MODE_INTERNAL_RANDOM;
            ++numModes;
        }
        
        // Trim to the number of modes actually found.
        return Arrays.copyOf(modes, numModes);
    }
    
    // Return array of bools corresponding to the enabled status of each mode.
    public static boolean[] selectionsInSet (int[] modes, int trainingModeSet)
    {
        // Parallel to modes: retVal[i] tells whether modes[i] is in the set.
        boolean[] retVal = new boolean[modes.length];
        for( int i = 0; i < retVal.length; ++i )
        {
            retVal[i] = TCCardTrainingUtils.isModeInSet(modes[i], trainingModeSet);
        }
        return retVal ;
    }
    
    // Set, get and combine training mode sets.
    public static int setByAddingMode (int trainingModeSet, int mode)
    {
        if( isModeInSet(mode, trainingModeSet) )
        {
            return trainingModeSet;
        }
        else
        {
            int newSet = trainingModeSet;
            // Adding the bit equals OR-ing it in only because the membership test above guarantees
            // the bit is clear; otherwise the addition would carry into the next bit.
            newSet += (1 << mode);
            return newSet;
        }
    }
    
    /**
     * modes must hold no duplicates. Membership is tested against the original set, not newSet, so
     * a repeated mode adds its bit twice and carries into the next bit.
     */
    public static int setByAddingModes (int trainingModeSet, int... modes)
    {
        int newSet = trainingModeSet;
        for( int mode : modes )
        {
            // Only add modes not already in the original set
            if( !isModeInSet(mode, trainingModeSet) )
            {
                newSet += (1 << mode);
            }
        }
        return newSet;
    }
    
    /**
     * Duplicates carry here too: for example, {0, 0} yields 2, which is the bit for mode 1.
     */
    public static int setWithModes (int... modes)
    {
        int newSet = 0;
        for( int mode : modes )
        {
            // One random entry anywhere in the list empties the whole set, even if other modes
            // were already added.
            if( mode == MODE_INTERNAL_RANDOM )
            {
                // random gives an empty set
                return 0;
            }
            
            newSet += (1 << mode);
        }
        return newSet;
    }
    
    // All training mode
    public static int setWithAllModes()
    {
        // Bits 0 to 5 give 63.
        return setWithModes(ALL_MODES);
    }
    
    // Add all modes applicable to the given Chinese form (10: simplified, 20: traditional, otherwise both).
    public static int setWithModesInSetAndAllApplicableToChineseForm (int trainingModeSet, int chineseForm)
    {
        switch (chineseForm)
        {
            case 10:
                // Chinese form 10 adds simplified modes, and 20 adds traditional ones.
                return setByAddingModes(trainingModeSet, ALL_SIMPLIFIED_MODES);
            case 20:
                return setByAddingModes(trainingModeSet, ALL_TRADITIONAL_MODES);
            default:
                // The second call tests against the result of the first, so the shared modes 0 and
                // 3 are not added twice. For an empty input set, the result is 63.
                return setByAddingModes(setByAddingModes(trainingModeSet, ALL_SIMPLIFIED_MODES), ALL_TRADITIONAL_MODES);
        }
    }
    
    // Choose the next mode for testing the card.
	public static int nextActiveTrainingMode (TCCard card, int preferredMode, int learningCondition)
    {
		return nextActiveTrainingMode(card, preferredMode, learningCondition, false);
    }

	// This function retrieves all modes which are still active (i.e. they need more answers right to pass) and have the fewest passes.
	// If preferredMode is among them we return this mode, otherwise one of them at random.
	// Also used to determine if the card is finished, i.e. no more modes available (-1).
    public static int nextActiveTrainingMode (TCCard card, int preferredMode, int learningCondition, boolean enableLogging)
    {
        // card must be non-null. Untrainable cards report -1, the same value used for finished
        // cards.
        if( !isCardTrainable(card.getStatus()) )
        {
            return -1;
        }
        
        // ALL_MODES.length is enough, because modesUsedByCard never returns the random mode.
        int[] activeUnpassedModesWithFewestPasses = new int[ALL_MODES.length];
        int numActiveUnpassedModesAdded = 0;
        // Start high so as to be sure to be replaced on the first loop.
        int minimumPasses = 1000000000;
        int[] modes = TCCardTrainingUtils.modesUsedByCard(card);
        if( enableLogging )
        {
            TCPlatformLog.i(LOG_TAG, "--- nextActiveTrainingMode with logging ---");
            TCPlatformLog.i(LOG_TAG, String.format("%d modes used by card", modes.length));
        }
        for (int trainingMode : modes )
        {
            int passes = TCCardTrainingUtils.passesForCardInMode(card, trainingMode);
            // The minimum is taken over every used mode, active or not. If the least-passed mode
            // needs no more answers, modes with more passes are not offered and the result is -1.
            if (passes < minimumPasses)
            {
                minimumPasses = passes;
                // Start again - reset!
                numActiveUnpassedModesAdded = 0;
            }
            
            // Zero or negative means no more right answers are needed in this mode.
            int stillRequiredToPass = TCCardTrainingUtils.requiredMoreRightForPassInMode(card, trainingMode, learningCondition);
            
            // If still required to pass (i.e. active), add
            if ((passes == minimumPasses) && (stillRequiredToPass > 0))
            {
                activeUnpassedModesWithFewestPasses[numActiveUnpassedModesAdded] = trainingMode;
                ++numActiveUnpassedModesAdded;
            }
            
            if( enableLogging )
            {
                TCPlatformLog.i(LOG_TAG, String.format("%s passes: %d; required more right to pass again: %d; least-passed so far: %d", DEBUG_TRAINING_MODE_NAMES[trainingMode], passes, stillRequiredToPass, minimumPasses));
            }
        }
        
        if (numActiveUnpassedModesAdded == 0)
        {
            // This is logged on every -1 result here, including the completion check in
            // addToCardRight.
            TCPlatformLog.w(LOG_TAG, "<< WARNING (" + card.getWordID() + "): NO MODES AVAILABLE (MIN. PASSES = " + minimumPasses + ") >>");
            return -1;
        }
        
        if( enableLogging )
        {
            // With logging on, preferredMode must be a valid index into DEBUG_TRAINING_MODE_NAMES,
            // so -1 may only be passed with logging off.
            TCPlatformLog.i(LOG_TAG, String.format("%d mode choice(s) available - we'd prefer to start with %s, if available", numActiveUnpassedModesAdded, DEBUG_TRAINING_MODE_NAMES[preferredMode]));
        }
        
        // If starting mode is in array, use it
        for( int i = 0; i < numActiveUnpassedModesAdded; i++ )
        {
            if (activeUnpassedModesWithFewestPasses[i] == preferredMode )
            {
                if( enableLogging )
                {
                    TCPlatformLog.i(LOG_TAG, "Starting mode found.");
                }
                return preferredMode;
            }
        }
        
        // Otherwise, choose a mode with the fewest passes.
        int randomModeIndex = (int)(Math.random() * numActiveUnpassedModesAdded);
        int mode = activeUnpassedModesWithFewestPasses[randomModeIndex];
        if( enableLogging )
        {
            TCPlatformLog.i(LOG_TAG, String.format("Starting mode not found, so chose at random: %s", DEBUG_TRAINING_MODE_NAMES[mode]));
        }
        
        return mode;
    }
    
    // Mark the card as learned: status 18 if newCardLearnedLike or without sleeping days, otherwise 16.
    public static void cardLearned (TCCard card, boolean newCardLearnedLike)
    {
        // Status 16 is neither trainable (0, 1) nor finished (18, 28). Only 18 counts for
        // isCardFinished.
        boolean exhausted = newCardLearnedLike || (card.getSleepingDays() == 0);
        
        if( exhausted )
        {
            card.setStatus((byte)18);
        }
        else
        {
            card.setStatus((byte)16);
        }
        
        card.setLastTestedDate(new Date());
    }
    
    public static void cardUnlearnedWithTrainingModesIfNone (TCCard card, byte defaultTrainingModeSet, int sleepingDays)
    {
		// set flag and counts
        card.setCardUnlearnedSinceSynch(1);
		card.resetLearningStatistics();
        card.copyCountersToReceivedCounters();
        card.setStatus((byte)0);
        card.setSleepingDays(sleepingDays);
        
        // Only the six real modes count, so a set holding just the random bit, or no bits, gets
        // the default.
        int[] trainingModes = TCCardTrainingUtils.modesInSet(card.getTrainingModeSet(), false);
        if (trainingModes.length == 0)
        {
            card.setTrainingModeSet(defaultTrainingModeSet);
        }
        
		card.setLastTestedDate(new Date());
	}

    /**
     * An unknown mode adds nothing but still runs the completion check below.
     */
    public static void addToCardRight (TCCard card, int trainingMode, int numToAdd, int learningCondition)
    {
        switch (trainingMode)
        {
            case MODE_TRANSLATION:
                card.incNumTranslationRight(numToAdd);
                break;
            case MODE_READING_SIMPLIFIED:
                card.incNumSimplifiedReadingRight(numToAdd);
                break;
            case MODE_READING_TRADITIONAL:
                card.incNumTraditionalReadingRight(numToAdd);
                break;
            case MODE_RECOGNITION:
                card.incNumRecognitionRight(numToAdd);
                break;
            case MODE_DICTATION_SIMPLIFIED:
                card.incNumSimplifiedDictationRight(numToAdd);
                break;
            case MODE_DICTATION_TRADITIONAL:
                card.incNumTraditionalDictationRight(numToAdd);
                break;
            default:
                // if we got here then the training mode provided is not valid
                break;
        }
        
        // -1 is also returned for untrainable cards, so calling this on such a card re-marks it as
        // learned and resets its last-tested date.
        if (TCCardTrainingUtils.nextActiveTrainingMode(card, -1, learningCondition) == -1 )
        {
            // The card will be completed after this test!
            TCCardTrainingUtils.cardLearned(card, false);
        }
    }
    
    /**
     * Wrong answers never change the card status. They raise the right answers required in
     * requiredMoreRightForPassInMode.
     */
    public static void addToCardWrong (TCCard card, int trainingMode, int numWrongSubmissions)
    {
        switch (trainingMode)
        {
            case MODE_TRANSLATION:
                card.incNumTranslationWrong(numWrongSubmissions);
                break;
            case MODE_READING_TRADITIONAL:
                card.incNumTraditionalReadingWrong(numWrongSubmissions);
                break;
            case MODE_READING_SIMPLIFIED:
                card.incNumSimplifiedReadingWrong(numWrongSubmissions);
                break;
            case MODE_RECOGNITION:
                card.incNumRecognitionWrong(numWrongSubmissions);
                break;
            case MODE_DICTATION_SIMPLIFIED:
                card.incNumSimplifiedDictationWrong(numWrongSubmissions);
                break;
            case MODE_DICTATION_TRADITIONAL:
                card.incNumTraditionalDictationWrong(numWrongSubmissions);
                break;
            default:
                // if we got here then the training mode provided is not valid
                break;
        }
    }

    // return how many times the card has been passed in a specific mode
	public static int passesForCardInMode (TCCard card, int trainingMode)
    {
        // Unknown modes report 0 passes.
        int numPasses = 0;
        switch (trainingMode)
        {
            case MODE_TRANSLATION:
                numPasses = card.getNumTranslationPasses();
                break;
            case MODE_READING_TRADITIONAL:
                numPasses = card.getNumTraditionalReadingPasses();
                break;
            case MODE_READING_SIMPLIFIED:
                numPasses = card.getNumSimplifiedReadingPasses();
                break;
            case MODE_RECOGNITION:
                numPasses = card.getNumRecognitionPasses();
                break;
            case MODE_DICTATION_SIMPLIFIED:
                numPasses = card.getNumSimplifiedDictationPasses();
                break;
            case MODE_DICTATION_TRADITIONAL:
                numPasses = card.getNumTraditionalDictationPasses();
                break;
            default:
                // if we got here then the training mode provided is not valid
        }
        
        return numPasses;
    }
    
	// Get how many right answers the user has provided in a specific training mode
    public static int rightForCardInMode (TCCard card, int trainingMode)
	{
        // Unknown modes report 0.
        int numRight = 0;
        switch (trainingMode)
        {
            case MODE_TRANSLATION:
                numRight = card.getNumTranslationRight();
                break;
            case MODE_READING_TRADITIONAL:
                numRight = card.getNumTraditionalReadingRight();
                break;
            case MODE_READING_SIMPLIFIED:
                numRight = card.getNumSimplifiedReadingRight();
                break;
            case MODE_RECOGNITION:
                numRight = card.getNumRecognitionRight();
                break;
            case MODE_DICTATION_SIMPLIFIED:
                numRight = card.getNumSimplifiedDictationRight();
                break;
            case MODE_DICTATION_TRADITIONAL:
                numRight = card.getNumTraditionalDictationRight();
                break;
            default:
                // if we got here then the training mode provided is not valid
        }
        
        return numRight;
	}

	// Get how many wrong answers the user has provided in a specific training mode
    public static int wrongForCardInMode (TCCard card, int trainingMode)
	{
        // Unknown modes report 0.
        int numWrong = 0;
        switch (trainingMode)
        {
            case MODE_TRANSLATION:
                numWrong = card.getNumTranslationWrong();
                break;
            case MODE_READING_TRADITIONAL:
                numWrong = card.getNumTraditionalReadingWrong();
                break;
            case MODE_READING_SIMPLIFIED:
                numWrong = card.getNumSimplifiedReadingWrong();
                break;
            case MODE_RECOGNITION:
                numWrong = card.getNumRecognitionWrong();
                break;
            case MODE_DICTATION_SIMPLIFIED:
                numWrong = card.getNumSimplifiedDictationWrong();
                break;
            case MODE_DICTATION_TRADITIONAL:
                numWrong = card.getNumTraditionalDictationWrong();
                break;
            default:
                // if we got here then the training mode provided is not valid
        }
        
        return numWrong;
    }
    
    // Calculate overall progress towards "learned" across all modes used by the card:
    // right answers so far divided by right answers so far plus right answers still required.
    public static float progressTowardsPassesInAllModes (TCCard card, int learningCondition)
	{
        // Cards that cannot be trained, including finished ones, report 0 rather than 1.
        if( !TCCardTrainingUtils.isCardTrainable(card.getStatus()) )
        {
            return 0.0f;
        }
        else
        {
            int[] modes = TCCardTrainingUtils.modesUsedByCard(card);
            int totalRequiredPasses = 0;
            int totalPasses = 0;
            for (int trainingMode : modes)
            {
                int rightInMode = TCCardTrainingUtils.rightForCardInMode(card, trainingMode);
                int requiredForMode = TCCardTrainingUtils.requiredMoreRightForPassInMode(card, trainingMode, learningCondition);
                // Add to overall total; a mode already passed adds nothing rather than offsetting
                // another mode's need.
                totalRequiredPasses += Math.max(0, requiredForMode);
                totalPasses += rightInMode;
            }
            if (totalRequiredPasses == 0)
            {
                // Nothing more required.
                return 1.0f;
            }
            else
            {
                // Example: 3 right so far and 1 still needed gives 3 / 4 = 0.75.
                return (float)totalPasses / (float)(totalPasses + totalRequiredPasses);
            }
        }
    }
    
    // Calculate progress for a specific mode: right answers so far divided by right answers so far plus right answers still required.
    public static float progressTowardsPassInMode (TCCard card, int trainingMode, int learningCondition)
    {
        int rightInMode = TCCardTrainingUtils.rightForCardInMode(card, trainingMode);
        int requiredForMode = Math.max(0, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, trainingMode, learningCondition));
        // For a known condition, right + required is at least answersNeeded, which is at least 1, so
        // there is no division by zero, and a passed mode gives 1. Example: normal condition with 1
        // wrong and 1 right needs 3, giving 1/3.
        return (float)rightInMode / (float)(rightInMode + requiredForMode);
    }
    
    // Calculate how many more correct answers the user has to provide before the card is considered passed in a given training mode.
    // The answers needed depend on the learning condition and on the wrong answers given so far; unknown conditions require 100.
    public static int requiredMoreRightForPassInMode (TCCard card, int trainingMode, int learningCondition)
    {
        int totalRightInMode = TCCardTrainingUtils.rightForCardInMode(card, trainingMode);
        int totalWrongInMode = TCCardTrainingUtils.wrongForCardInMode(card, trainingMode);
        int answersNeeded;
        // Examples with 2 wrong answers: relaxed needs 3, normal needs 4, and strict needs 5. With
        // no wrong answers, strict needs 2.
        if (learningCondition == LEARNING_CONDITION_RELAXED)
        {
            answersNeeded = totalWrongInMode + 1;
        }
        else if (learningCondition == LEARNING_CONDITION_NORMAL)
        {
            answersNeeded = 2 + totalWrongInMode;
        }
        else if (learningCondition == LEARNING_CONDITION_STRICT)
        {
            // Strict: two right answers the first time, then twice the wrong answers plus one.
            answersNeeded = 2;
            if (totalWrongInMode != 0)
            {
                answersNeeded = totalWrongInMode * 2 + 1;
            }
        }
        else
        {
            // Returned regardless of the right answers already given, so progress under an unknown
            // condition is right / (right + 100).
            return 100;
        }
        
        // Can be zero or negative once right answers reach or exceed the need; callers test for >
        // 0.
        return (answersNeeded - totalRightInMode);
    }
    
    public static boolean isCardFinished (byte status)
    {
        return (status == 28 || status == 18);
    }

	public static boolean isCardTrainable (byte status)
    {
        return (status == 0 || status == 1);
    }
    
    // Returns TRUE if the training mode corresponds to a reading test.
    // Do not need to take the Chinese form (traditional or simplified) into account.
    public static boolean isModeReading (int trainingMode)
    {
        return (trainingMode == MODE_READING_SIMPLIFIED || trainingMode == MODE_READING_TRADITIONAL);
    }
    
    // As above, but for dictation
    public static boolean isModeDictation (int trainingMode)
    {
        return (trainingMode == MODE_DICTATION_SIMPLIFIED || trainingMode == MODE_DICTATION_TRADITIONAL);
    }
    
    // As above, a mode which requires audio.
    public static boolean modeRequiresAudio (int trainingMode)
    {
        return (trainingMode == MODE_RECOGNITION || trainingMode == MODE_DICTATION_SIMPLIFIED || trainingMode == MODE_DICTATION_TRADITIONAL);
    }
    
    // Takes both the mode and the Chinese form: recognition and translation need Traditional for forms 20 and 21,
    // traditional reading and dictation always need it.
    public static boolean modeOrChineseFormRequireTraditionalChinese (int trainingMode, int chineseForm)
    {
        // Forms 20 and 21 need Traditional for these two modes; other forms need it only in the
        // traditional modes.
        if ((trainingMode == MODE_RECOGNITION || trainingMode == MODE_TRANSLATION) && (chineseForm == 21 || chineseForm == 20))
        {
            return true;
        }
        else
        {
            return (trainingMode == MODE_READING_TRADITIONAL || trainingMode == MODE_DICTATION_TRADITIONAL);
        }
    }
    
    // checks if a training mode is in the mode set
    public static boolean isModeInSet (int trainingMode, int trainingModeSet)
    {
        // Modes must be 0 to 31. Java uses only the low five bits of a shift count, so larger
        // values test an unrelated bit.
        int flag = (1 << trainingMode);
        return (trainingModeSet & flag) == flag;
    }
    
    // The "used by card" methods wrap over the card's training mode set.
    public static boolean isModeUsedByCard (int trainingMode, TCCard card)
    {
        return isModeInSet(trainingMode, card.getTrainingModeSet());
    }
    
    public static int[] modesUsedByCard (TCCard card)
    {
        return TCCardTrainingUtils.modesInSet(card.getTrainingModeSet(), false);
    }
    
    // Return the modes that have been passed at some point in understanding this card.
    public static int[] modesPassedByCard (TCCard card)
    {
        int[] modesUsedByCard = TCCardTrainingUtils.modesUsedByCard(card);
        // Sized to ALL_MODES, because the used modes never include the random mode.
        int[] modesToReturn = new int[ALL_MODES.length];
        int numModesToReturn = 0;
        for( int mode : modesUsedByCard )
        {
            if( TCCardTrainingUtils.passesForCardInMode(card, mode) > 0 )
            {
                modesToReturn[numModesToReturn] = mode;
                ++numModesToReturn;
            }
        }
        
        return Arrays.copyOf(modesToReturn, numModesToReturn);
    }
    
    // Return the modes used by the card that still need more right answers to pass.
    public static int[] modesUnpassedByCard (TCCard card, int learningCondition)
    {
        int[] modesUsedByCard = TCCardTrainingUtils.modesUsedByCard(card);
        // A mode set is built and then expanded, so the result is in ascending mode order.
        int modesToReturn = 0;
        for( int mode : modesUsedByCard )
        {
            if( TCCardTrainingUtils.requiredMoreRightForPassInMode(card, mode, learningCondition) > 0 )
                modesToReturn = setByAddingMode(modesToReturn, mode);
        }
        return modesInSet(modesToReturn, false);
    }

}
