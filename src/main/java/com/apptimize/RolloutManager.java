package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * This class manages rollout state variables and defines the bucketing criteria for each stage
 */
public class RolloutManager 
{
    private static final String TAG = RolloutManager.class.getSimpleName();
	private static RolloutStage cachedState = RolloutStage.NONE;
	private static RolloutStage currentState = RolloutStage.NONE;

    
    public static void initialize(Context context, String deviceId, RolloutPolicy policy) 
    {
    	currentState = RolloutStage.UNINITIALIZED;
    	
    	// Load the most recent rollout state from the cache.
    	loadCachedState(context);

    	UUID deviceUuid = null;
    	try
    	{
    		deviceUuid = UUID.fromString(deviceId);    		
    	}
    	catch (Exception e)
    	{
    		return;
    	}
    	
    	// The rollout has not started yet.
    	if (policy.isNotStarted()){
    		// A cached state takes precedence.
    		if (cachedState != RolloutStage.NONE){
    			currentState = cachedState;
    		}
    		else if (policy.isBigBang()){
    			currentState = RolloutStage.INITIALIZED;
    		}
    		// The device is not yet initialized.
    		else {
    			currentState = RolloutStage.UNINITIALIZED;
    		}
    	}
    	// A cached state takes precedence.
    	else if (cachedState != RolloutStage.NONE){
    		currentState = cachedState;
    	}
    	else if (policy.isBigBang()){    		
    		
    		// Devices outside the initialized bucket stay pending.
    		currentState = isInBucket(deviceUuid, RolloutStage.INITIALIZED)
    				? RolloutStage.INITIALIZED : RolloutStage.PENDING;
    		
    		// Initialized devices in the treatment bucket move on to treatment.
    		if (currentState == RolloutStage.INITIALIZED && isInBucket(deviceUuid, RolloutStage.TREATMENT)){
    			currentState = RolloutStage.TREATMENT;
    		}

    	// All other phases determine their state by which bucket this 
		// device resides in.
    	}else{
    		// If we are in the disabled bucket then return this state.
    		if (isInBucket(deviceUuid, RolloutStage.DISABLED)){
    			currentState = RolloutStage.DISABLED;
    		}
    		// If we are in the treatment bucket then return this state.
    		else if (isInBucket(deviceUuid, RolloutStage.TREATMENT)){
    			currentState = RolloutStage.TREATMENT;
    		}
    	}
    	
		Logger.info(TAG, keys[0]
		+ currentState.getValue());
    }
    
  
    
    public static int getStateValue() 
    {
        return currentState.getValue();
    }


    public static boolean isActivated()
    {
        return (currentState == RolloutStage.INITIALIZED) || (currentState == RolloutStage.TREATMENT);
    }
    
    
    public static boolean isDisabled()
    {
        return (currentState == RolloutStage.DISABLED);
    }

    
    public static boolean isTreatment()
    {
        return (currentState == RolloutStage.TREATMENT);
    }
    
    
    private static boolean isInBucket(UUID deviceUuid, RolloutStage stage){
    	// Always put the device in bucket if we previously determined that 
		// it was in that bucket.
    	if (cachedState == stage){
    		return true;
    	}
    	
    	// If the weighted device id is inside the bucket then return.
    	return (((deviceUuid.getLeastSignificantBits() & 0xFFFFFFFL) / 268435455.0d) < stage.getFraction());
    }


    /**
     * Loads the cached rollout state from disk.
     */
    private static void loadCachedState(Context context) 
    {
    	// Set a default value.
    	cachedState = RolloutStage.NONE;
    	long stateValue = cachedState.getValue();
    	
    	File rolloutFile = new File(keys[1], 
    			keys[4]);
    	String stateValueString = DeviceIds.readFile(rolloutFile);
    	
    	if (stateValueString != null){
    		try
    		{
    			// Parse the cached state value
    			stateValue = Long.parseLong(stateValueString);
    		}
    		catch (Exception e)
    		{
    			Logger.error(TAG, keys[3]
    					+ stateValueString, e);
    		}
    	}
    	
    	//For every rollout possible state
    	for (RolloutStage stage : RolloutStage.values()) 
        {
    		// If the cached state exists in the enum then set it.
    		if (stage.getValue() == stateValue){
    			cachedState = stage;
    			break;
    		}
        }
    	
    	if (stateValueString != null)
    	{
    		Logger.info(TAG, keys[2] + cachedState.getValue());
    	}
    }


    private final static String[] keys = new String[5];


    static {
        final String[] encoded = { "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++) {
            keys[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-masked with a repeating five-value mask
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
};
