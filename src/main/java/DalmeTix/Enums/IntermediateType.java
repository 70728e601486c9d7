package DalmeTix.Enums;

/// <summary>Types of ATA disk intermediate result.</summary>
public enum IntermediateType
{
    /// <summary>No intermediate result</summary>
    None,
    /// <summary>Device hangs</summary>
    DeviceHangs,
    /// <summary>Device power cycle</summary>
    PowerCycle,
    /// <summary>Device power cycle after errors</summary>
    PowerCycleAfterErrors,
    /// <summary>Max power cycles were made</summary>
    MaxPowerCyclesWereMade,
    /// <summary>Waiting for the device to become ready</summary>
    WaitingReady,
    /// <summary>The process is stopped</summary>
    StopProcess,
    /// <summary>The disk is powered off</summary>
    DiskPoweredOff,
    /// <summary>Forced jump to next block, because of too many consecutive errors</summary>
    TooManyConsecutiveErrors,
    /// <summary>The sector is read with ReadLong command</summary>
    ReadWithReadLong,
    /// <summary>Pass completed</summary>
    PassCompleted,
    /// <summary>Hashing stopped on the first bad sector</summary>
    HashingStoppedOnFirstBad,
    /// <summary>Disk is unlocked until power cycle</summary>
    UnlockedUntilPowerCycle,
    /// <summary>HPA set until power cycle</summary>
    HpaSetUntilPowerCycle,
    /// <summary>Imaging was terminated due to errors</summary>
    ActionOnErrorsTerminateImaging,
    /// <summary>Device was reset due to errors</summary>
    ActionOnErrorsResetDevice,
    /// <summary>Imaging direction was changed due to errors</summary>
    ActionOnErrorsChangeImagingDirection,
    /// <summary>Read error</summary>
    ReadError,
    /// <summary>Manual jump</summary>
    ManualJump,
    /// <summary>Connection lost at the result of this command</summary>
    ConnectionLost,
    /// <summary>The sector is encrypted</summary>
    EncryptedSector,
    /**
     * TestJump and TestPassCompleted are separate from ManualJump and PassCompleted, so code that
     * matches those values does not see these two.
     */
    TestJump,
    /**
     * This is the last constant, so new values added after it do not change the ordinals of the
     * existing ones.
     */
    TestPassCompleted
}
