/*
 * Builds one Sniffer from a SnifferChain and forwards each of the three sniffing calls to it,
 * returning the chain's result unchanged. The chain is created once per instance, so every call on
 * the same object goes through the same ordered list of sniffers.
 */
package app.reader.source

import readers.Container
import readers.ResourceError
import readers.ResourceReader
import result.CacheResult
import sniffing.AlphaSniffer
import sniffing.BetaSniffer
import sniffing.DeltaSniffer
import sniffing.EpsilonSniffer
import sniffing.EtaSniffer
import sniffing.Format
import sniffing.FormatHints
import sniffing.GammaSniffer
import sniffing.IotaSniffer
import sniffing.KappaSniffer
import sniffing.LambdaSniffer
import sniffing.MuSniffer
import sniffing.NuSniffer
import sniffing.OmicronSniffer
import sniffing.PiSniffer
import sniffing.RhoSniffer
import sniffing.SigmaSniffer
import sniffing.Sniffer
import sniffing.SnifferChain
import sniffing.TauSniffer
import sniffing.ThetaSniffer
import sniffing.XiSniffer
import sniffing.ZetaSniffer

/**
 * A [Sniffer] implementation which delegates to the given additional sniffers,
 * followed by every default sniffer.
 */
class CompositeSniffer(
    additionalSniffers: List<Sniffer> = listOf(),
) : Sniffer {

    /**
     * Caller-supplied sniffers are spread in ahead of the nineteen defaults, so they come first in
     * the chain's argument order; an empty list leaves only the defaults.
     */
    private val delegate = SnifferChain(
        *additionalSniffers.toTypedArray(),
        AlphaSniffer,
        BetaSniffer,
        GammaSniffer,
        DeltaSniffer,
        EpsilonSniffer,
        ZetaSniffer,
        EtaSniffer,
        ThetaSniffer,
        IotaSniffer,
        KappaSniffer,
        LambdaSniffer,
        MuSniffer,
        NuSniffer,
        XiSniffer,
        OmicronSniffer,
        PiSniffer,
        RhoSniffer,
        SigmaSniffer,
        TauSniffer
    )

    override suspend fun sniffResource(format: Format, resource: ResourceReader): CacheResult<Format, ResourceError> =
        delegate.sniffResource(format, resource)

    /**
     * Hint sniffing is not suspending and returns a Format directly instead of a CacheResult.
     */
    override fun sniffHints(hints: FormatHints): Format =
        delegate.sniffHints(hints)

    override suspend fun sniffContainer(format: Format, source: Container<out ResourceReader>): CacheResult<Format, ResourceError> =
        delegate.sniffContainer(format, source)
}
