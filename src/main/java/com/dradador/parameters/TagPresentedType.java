package com.dradador.parameters;

/**
 * Memory reported with a presented tag: PC and EPC, or PC, EPC and TID.
 */
public enum TagPresentedType {
    PC_EPC, PC_EPC_TID
}
