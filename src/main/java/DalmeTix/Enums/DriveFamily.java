package DalmeTix.Enums;

/**
 * Undefined and Unknown are separate constants, so a check for one does not match the other. Each
 * drive maker has several families, so a test for a maker must list all of its constants.
 */
public enum DriveFamily {
    Undefined,
    Unknown,
    Conner,
    /// <summary>Oldest Fujitsu drives</summary>
    FujitsuOldest,
    /// <summary>Old Fujitsu drives</summary>
    FujitsuOld,
    /// <summary>MHN Fujitsu drives</summary>
    FujitsuMhn,
    /// <summary>New Fujitsu drives</summary>
    FujitsuNew,
    /// <summary>Newest Fujitsu drives</summary>
    FujitsuNewest,
    /// <summary>IBM drives</summary>
    Ibm,
    Hitachi,
    Maxtor,
    /// <summary>Old WesternDigital drives</summary>
    WdOld,
    Wdg,
    Wdm,
    Wdm2,
    /// <summary>VMWare virtual drive</summary>
    VmWare,
    /// <summary>Quantum drives</summary>
    Quantum,
    /// <summary>Samsung drives</summary>
    Samsung1,
    Samsung2,
    Samsung3,
    Nikimi,
    SeagateSt3,
    SeagateSt5,

    SeagateSt9,
    SeagatePost2010,
    Toshiba,
    SamsungF1,
    SamsungF3,
    SamsungM7,
    Wdg2,
    ToshibaHitachi,
    ToshibaMg,
    SsdSamsung,
    SsdToshiba,
    SsdKingston,
    SsdSandisk,
    SsdIntel,
    SsdTranscend,
    SsdMushkin,
    SeagateUx
    }
