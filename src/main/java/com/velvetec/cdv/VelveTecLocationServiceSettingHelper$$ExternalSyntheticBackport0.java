/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.velvetec.cdv;

public final class VelveTecLocationServiceSettingHelper$$ExternalSyntheticBackport0 {
}
