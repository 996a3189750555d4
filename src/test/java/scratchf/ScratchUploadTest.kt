package scratchf

import android.Manifest
import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import androidx.work.workDataOf
import app.sync.DeviceAuth
import app.sync.SecureCredentialStore
import com.valtenex.app.UploadWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AppServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ScratchUploadTest {
    companion object {
        lateinit var server: AppServer
        @BeforeClass @JvmStatic fun start() {
            server = AppServer(null)
            System.setProperty("rb.baseUrl", server.start(0))
            keystore.AndroidKeyStoreProvider.install()
        }
        @AfterClass @JvmStatic fun stop() { server.stop() }
    }

    private fun register(user: String): Pair<String, String> {
        val cookie = server.signIn(user).substringBefore(';')
        val c = URL(server.baseUrl() + "/api/devices").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Origin", server.baseUrl())
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"platform":"android","name":"t","appVersion":"1.0.1"}""".toByteArray()) }
        val body = JSONObject(c.inputStream.readBytes().decodeToString())
        return body.getString("deviceId") to body.getString("deviceSecret")
    }

    private fun stage(names: List<String>): File {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(File(app.noBackupFilesDir, "share"), UUID.randomUUID().toString())
        dir.mkdirs()
        names.forEachIndexed { i, n -> File(dir, "$i").writeText("content of $n") }
        File(dir, "names.json").writeText(org.json.JSONArray(names).toString())
        return dir
    }

    private fun run(dir: File, user: String, device: String): Int {
        val app = RuntimeEnvironment.getApplication()
        val id = UUID.fromString(dir.name)
        runBlocking {
            WorkManager.getInstance(app).enqueue(
                OneTimeWorkRequestBuilder<UploadWorker>().setId(id)
                    .setInputData(workDataOf("dir" to dir.path, "user" to user, "device" to device)).build()
            ).await()
        }
        val wm = r0.r_2.r(app)
        repeat(300) {
            val s = (wm.s(id).c.get() as q0.D_2).l
            if (s == 3 || s == 4 || s == 6) return s
            Thread.sleep(100)
        }
        return -1
    }

    @Test fun uploadsAndRevokes() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (id, secret) = register("alice")
        SecureCredentialStore(app).store.saveCredentials(
            DeviceAuth.encryptCredential(JSONObject().put("i", id).put("s", secret).toString().toByteArray(), true))
        val dir = stage(listOf("a.txt", "b é.txt"))
        assertEquals(3, run(dir, "Alice browser", id))
        val got = server.uploads("Alice browser")
        println("UPLOADS " + got + " " + got.map { String(it.bytes) })
        assertEquals(listOf("a.txt", "b é.txt"), got.map { it.name })
        assertFalse(dir.exists())
        assertTrue(File(File(app.noBackupFilesDir, "share-terminal"), dir.name + ".done").isFile)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        println("NOTIFS " + nm.allNotifications.map { it.extras.getString("android.text") })
        println("REQS " + server.requests().map { it.method + " " + it.path + " " + it.status })

        // Device removed on the server: the next upload is dropped.
        server.removeDevice(id)
        val dir2 = stage(listOf("c.txt"))
        assertEquals(4, run(dir2, "Alice browser", id))
        assertFalse(dir2.exists())
        println("NOTIFS2 " + nm.allNotifications.map { it.extras.getString("android.text") } + nm.size())
        println("REQS2 " + server.requests().map { it.method + " " + it.path + " " + it.status })
    }
}
