/*
 * Selects whether a CycleBuffer allows only get calls or only put calls.
 */
package com.quatemex.commonloggersolution;

enum BufferMode
{
    read, write
}
