/*
 * Builds a Publication.Builder for a PDF source by opening its first container entry through the
 * PdfFactory, then deriving the book, positions, locator and cover from the opened document.
 * Sources that are not PDF resources return Unsupported before any conversion. A failed open
 * returns ReadFailure wrapping the factory's error. A cover service is attached only when the
 * document yields a bitmap.
 */
package app.pdf.cover

import android.content.Context
import android.graphics.Bitmap
import app.reader.source.FormattedResource
import app.reader.source.ReaderSource
import util.CacheResult
import resource.ResourceError
import format.SortOrder
import model.Product
import org.readium.r2.shared.publication.services.InMemoryCoverService
import content.Resource
import publication.Publication
import parser.CoverFetcher
import artifacts.toPublicationFlow
import pdf.PdfFactory

/**
 * PDF 的封面获取器
 * - 取容器中的第一个条目作为 PDF 文档打开，并以文档封面位图作为封面
 */
class PdfCoverFetcher(context: Context, private val pdfFactory: PdfFactory<*>) : CoverFetcher {
    /**
     * Only the application context is kept, so the fetcher does not hold onto an Activity passed
     * in; it is later handed to document.cover.
     */
    private val context = context.applicationContext

    override suspend fun fetchCover(
        source: ReaderSource,
        product: Product
    ): CacheResult<Publication.Builder, CoverFetcher.Error> {
        // 仅处理 PDF 格式的 source
        if (source !is FormattedResource || !source.resource.matches(SortOrder.Kinds.PDF))
            return CacheResult.failure(CoverFetcher.Error.Unsupported())

        // 将 source 转换为 Publication
        val publication = source.toPublicationFlow()
        // 取第一个条目作为 PDF 资源
        val firstPageUrl = publication.entries.first()
        // Precondition: the publication has at least one entry and getReader returns a reader for
        // it, since first() and !! both throw otherwise.
        val firstPage = publication.getReader(firstPageUrl)!!
        // 通过 PdfFactory 打开 PDF 文档，失败时返回读取错误
        val document = when (val result = pdfFactory.open(firstPage as Resource, null)) {
            is CacheResult.Success -> result.value
            is CacheResult.Failure -> return CacheResult.failure(CoverFetcher.Error.ReadFailure(result.error as ResourceError))
        }
        // 由文档生成书籍信息与服务
        val tableOfContents = document.outline
        // The same entry URL that was opened is passed to toBook, so the book's reading order
        // points back at that first entry.
        val book = document.toBook(firstPageUrl, tableOfContents)
        val positions = document.positionsFactory()
        // A function reference is stored rather than called here, so locating runs lazily inside
        // the publication services.
        val locator = document::locate
        // 将文档封面位图作为封面
        val bitmap: Bitmap? = document.cover(context)
        // A null bitmap leaves cover null in Services, meaning no cover service is registered for
        // this publication.
        val coverService = bitmap?.let { InMemoryCoverService.b.b(it) }
        val services = Publication.Services(
            positions = positions,
            cover = coverService,
            locator = locator
        )
        return CacheResult.success(Publication.Builder(book, publication, services))
    }
}
