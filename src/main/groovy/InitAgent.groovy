/*
 * Starts a Spring context from every appContext.xml on the classpath, either when Spring builds
 * this bean or when main runs.
 */
import org.springframework.context.support.ClassPathXmlApplicationContext
import org.springframework.stereotype.Component

@Component
public class InitAgent {

	public InitAgent() {
		//init spring context
		new ClassPathXmlApplicationContext("classpath*:appContext.xml")
	}

	public static void main(String... args) {
		new InitAgent()
	}
}
