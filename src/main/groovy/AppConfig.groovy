/*
 * Spring configuration that exposes an InitAgent bean, whose construction loads appContext.xml.
 */
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
public class AppConfig {

	@Bean
	public InitAgent mainRunner(){
		return new InitAgent()
	}
}
