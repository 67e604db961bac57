// Stand-in for the host's HTTP client access and file download.
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class HttpClientApi(private val client: HttpClient?) : AbstractCoroutineContextElement(HttpClientApi) {
  companion object : CoroutineContext.Key<HttpClientApi>

  fun httpClient() = client
}

suspend fun HttpClient.downloadFile(url: String): Path {
  val response = get(url)
  check(response.status.isSuccess()) { "$url answered ${response.status}" }
  return Files.write(Files.createTempFile("download", null), response.bodyAsBytes())
}
