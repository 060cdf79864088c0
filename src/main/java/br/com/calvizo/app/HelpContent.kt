/*
 * Supplies the in-app help as a fixed, ordered list of twelve Portuguese help topics, each a
 * titled group of titled entries, plus a word search over any such list. customerTopics chooses
 * between that Portuguese list and an English one from HelpContentEnglish, always in the
 * non-administrator form, and filter can then narrow either list. The playEdition flag passes from
 * the caller into topics, where it swaps the body text of many entries and removes two payment
 * entries, so it has to be supplied again each time the list is rebuilt. No mutable state is held;
 * each call builds fresh lists, and filter returns new ones without changing its input.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

/**
 * Singleton with no fields besides the version constant, so its functions depend only on their
 * arguments and on what HelpContentEnglish and PlanBenefits return. Nothing is cached between
 * calls: every call to customerTopics or topics rebuilds the whole catalogue, including every
 * conditional body and every PlanBenefits call. Results therefore never change unless those inputs
 * change.
 */
object HelpContent {
    /**
     * Compile-time constant string. Kotlin copies const values into each place that reads them, so
     * a separately compiled module that reads it keeps the old text until that module is
     * recompiled. Neither the search nor the topic builders here read it, and the help text only
     * tells the user to look up the version on screen, so changing this value changes no entry.
     */
    const val version = "1.5.9"

    /**
     * Entry point for ordinary users. english selects the language source, and playEdition is
     * forwarded unchanged so that edition-specific wording and omitted entries follow the flag.
     * Both branches return List<HelpTopic>, so the result can go straight into filter. With
     * english = false, the result has the same content as calling topics(false, playEdition)
     * directly, because that is exactly what the else branch does.
     */
    fun customerTopics(english: Boolean, playEdition: Boolean): List<HelpTopic> =
        if (english) {
            // English content is built outside this object. Only the parameter names and the
            // return type are shared, so nothing here shows whether its topic order, numbering or
            // edition-dependent entries mirror the Portuguese list below. Search still works on
            // it, because key only removes combining marks and lowercases. For plain English text,
            // that leaves everything except letter case unchanged.
            HelpContentEnglish.topics(administrator = false, playEdition = playEdition)
        } else {
            // Portuguese content comes from topics in this object, and administrator is always
            // false here. Customers therefore never receive an administrator variant through this
            // function; a caller that needs administrator = true has to call topics directly. The
            // playEdition value is passed through untouched, so the edition-dependent entries
            // below see exactly what the caller supplied.
            topics(administrator = false, playEdition = playEdition)
        }

    // Search key: accents removed and lower case, so matching ignores both.
    private fun key(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    // Keeps only entries containing every query word; topics left without entries are dropped.
    fun filter(topics: List<HelpTopic>, query: String): List<HelpTopic> {
        // The query is normalised by the same key function used on the searched text, so both
        // sides lose accents and case in the same way. It is then trimmed, split on runs of
        // whitespace, and empty pieces are dropped. Example: "  Cálculo   POR km " becomes the
        // words [calculo, por, km]. For an empty or all-space query, trimming still leaves split
        // returning one empty string. The isNotBlank filter removes that string, so words ends up
        // empty instead of holding a token that every text would contain.
        val words = key(query).trim().split("\\s+".toRegex()).filter(String::isNotBlank)
        // A query with no usable words returns the very list that was passed in, with no filtering
        // and no new list allocated. Every topic and every entry therefore stays visible,
        // including topics whose entry list is empty. Those topics would be dropped as soon as any
        // real word is typed.
        if (words.isEmpty()) return topics
        // Topics are visited in their original order, and mapNotNull drops each topic for which
        // the lambda yields null. Surviving topics keep their relative order and their numbered
        // titles, even though gaps can appear: for example, only topics 1, 5 and 12 may remain.
        // Inside each topic, the entry filter also keeps the original entry order. The result is
        // always a new outer list, never the input.
        return topics.mapNotNull { topic ->
            val entries = topic.entries.filter { entry ->
                val haystack = key("${topic.title} ${entry.title} ${entry.body}")
                // A word matches if it occurs anywhere as a substring of the normalised topic
                // title, entry title and body joined by spaces. All words must match (logical
                // AND), word order is ignored, and partial words count. Because the topic title is
                // included, a word found only there keeps every entry of that topic. For example,
                // query "1" matches titles beginning 1., 10., 11. and 12., so all their entries
                // pass. Words contain no whitespace, so no word can span two of the joined fields.
                words.all { word -> haystack.contains(word) }
            }
            // A topic survives only if at least one of its entries matched. It is rebuilt with
            // copy, so the title and any other properties stay the same while entries holds only
            // the matches; the original topic object is left as it was. With a non-blank query, a
            // topic whose entry list was already empty is always dropped, even if its title
            // contains every word, because matching is decided per entry.
            if (entries.isEmpty()) null else topic.copy(entries = entries)
        }
    }

    /**
     * Builds the Portuguese catalogue anew on every call with buildList. The order of the add
     * calls below is the display order. The number at the start of each title is plain text that
     * nothing computes, so inserting or reordering topics means renumbering the titles by hand.
     * Entry titles, and the numbers in them, are also search text, so renaming or renumbering
     * changes which queries find an entry. Most entry bodies are fixed literals; the rest are
     * chosen by playEdition or assembled from PlanBenefits calls.
     */
    fun topics(administrator: Boolean, playEdition: Boolean): List<HelpTopic> = buildList {
        // First topic covers first steps and navigation, with ten entries. Only the app-update
        // entry depends on playEdition: one branch tells the user to update through the store, the
        // other points to a manual installation guide. Both branches need editing when update
        // instructions change. Several bodies quote menu paths joined by →. That arrow is not a
        // combining mark, so key keeps it, and a query word containing it would have to match it
        // literally. The navigation entry lists every menu name used by later topics, so renaming
        // a menu means changing it here as well.
        add(
            HelpTopic(
                "1. Primeiros passos e navegação",
                listOf(
                    HelpEntry(
                        "Sininho de avisos",
                        "No Início, o sininho ao lado da engrenagem mostra os avisos recebidos. O ponto vermelho indica mensagens não lidas. Novos avisos têm um toque curto quando Som da interface está ligado; a fala do Copiloto tem prioridade. Para abrir a caixa de avisos, pause o semáforo. Consulte Avisos e anexos para saber como ler e salvar arquivos."
                    ),
                    HelpEntry(
                        "Preparar o DriveMax",
                        "Com o veículo parado: 1. Entre ou crie a conta e complete o perfil. 2. Em Início → Meu trabalho → Meu custo e metas, confirme seu custo por KM. 3. Em Início → Semáforo → Faixas e limites, confira os critérios. 4. Em Leitura e acesso, autorize as permissões necessárias. 5. No Início, escolha Uber ou 99. 6. Toque em Iniciar semáforo e abra uma oferta completa da plataforma escolhida. O reconhecimento depende da legibilidade e do formato do cartão."
                    ),
                    HelpEntry(
                        "Onde encontrar cada recurso",
                        "O rodapé tem quatro atalhos: Início, Resumo, Carteira e Usuário. No Início, abra Semáforo: Painel e tema, Dados do cartão, Faixas e limites, Copiloto e sons, Leitura e acesso e Destinos. Em Meu trabalho, encontre Jornada, Meu custo e metas, Sua viagem, Mensagem, Navegação, VideoMAX e Relatórios. Em Relatórios ficam Financeiro, Jornada, Recebimentos, Meus custos, Zonas e Agenda de 30 dias, com seus filtros e exportações. Outras ferramentas reúne Viagem, Zonas observadas, Aplicativos, Despesas e custos e Registro manual. Em Usuário, abra Minha conta, Minha assinatura, Indique e ganhe, Preferências, Ajuda e suporte ou Gerenciar sessão. A engrenagem do cabeçalho continua sendo um atalho para as configurações. Tocar no logotipo DriveMax abre o site oficial no navegador."
                    ),
                    HelpEntry(
                        "Abrir, recolher e voltar",
                        "Menus e submenus começam recolhidos. Toque no grupo para abrir e toque novamente para recolher. No Início, Semáforo e Meu trabalho ficam lado a lado; os destinos aparecem em duas colunas quando há espaço para leitura. Os grupos voltam recolhidos ao retornar à tela ou ao sair do app. Na ajuda, a busca filtra os tópicos e você abre o resultado desejado. Use Voltar para retornar à etapa anterior e Salvar ou Concluir para confirmar alterações; recolher um grupo não exclui seus dados."
                    ),
                    HelpEntry(
                        "Meus Destinos",
                        "Em Início → Semáforo → Destinos, escolha Desejados ou Indesejados e salve somente um bairro, cidade ou endereço. Cidade e UF são opcionais para diferenciar locais. Desejados aparecem em verde: Vai Para seu Destino. Indesejados aparecem em vermelho: Destino Perigoso, avalie. A classificação vem da sua lista; o DriveMax não determina sozinho se uma região é perigosa. O aviso usa somente o destino lido, nunca o embarque. Você pode editar ou remover os locais. Salvar um destino não aceita corridas nem altera a rota na Uber ou 99."
                    ),
                    HelpEntry(
                        "Ligar e pausar o semáforo",
                        "No Início, a luz verde indica leitura ativa; a vermelha indica que está pausada. Toque em Iniciar semáforo para ligar e em Pausar semáforo para parar. Confira o fechamento da jornada quando solicitado. No modo Dinâmico, a luz continua verde enquanto aguarda uma oferta, mesmo com o cartão oculto. Esse indicador não é a avaliação da corrida. O pequeno ponto verde de gravação no Trio indica câmera gravando; confira também a notificação do Android."
                    ),
                    HelpEntry(
                        "Mensagem ao passageiro",
                        "Em Início → Meu trabalho → Mensagem, o texto é salvo ao editar e permanece até você alterá-lo. O exemplo de seis linhas aparece somente se ainda não houver mensagem. A cada novo aceite reconhecido, o texto salvo é copiado uma vez por viagem. Use Copiar se precisar novamente; depois abra a conversa na Uber ou 99, cole e confira antes de enviar. O DriveMax não envia a mensagem automaticamente."
                    ),
                    HelpEntry(
                        "Versão e compatibilidade",
                        "Confira a versão no Início ou no Diagnóstico da leitura. O DriveMax funciona no Android 8 ou superior. Para ler cartões por imagem, é necessário Android 14 ou superior; em versões anteriores, a leitura depende do texto disponibilizado pela Uber ou 99."
                    ),
                    HelpEntry(
                        "Atualizar o aplicativo",
                        if (playEdition) {
                            "Se esta edição foi instalada pela Google Play, procure a atualização do DriveMax na loja usando a mesma conta. Se ela ainda não aparecer, consulte o suporte. Não desinstale o aplicativo para tentar forçar uma atualização."
                        } else {
                            "Siga o guia de instalação em suporte.example/guias/instalacao-android.html. Baixe o arquivo completo da versão informada e abra pelo gerenciador de arquivos. O Android pode pedir autorização para essa origem. Se houver falha ao atualizar, procure o suporte com a mensagem exibida. Preserve seus dados e não desinstale o aplicativo antes de receber orientação."
                        }
                    ),
                    HelpEntry(
                        "Usar em dois celulares",
                        "No Início, escolha Uber em um aparelho e 99 no outro. Cada celular lê somente a plataforma selecionada. Configure as permissões, a aparência e os critérios em cada um. Histórico, vídeos e capturas ficam no aparelho em que foram registrados."
                    )
                )
            )
        )

        // Second topic covers sign-up, login and recovery, with seven entries whose text is the
        // same in both editions. Search example: the unaccented word "codigo" finds the
        // missing-code entry by its title, and the sign-up and forgotten-password entries by their
        // bodies, because "código" normalises to codigo. A query such as "senha codigo" narrows
        // the results to entries that contain both words, and the topic title alone supplies
        // neither word.
        add(
            HelpTopic(
                "2. Cadastro, acesso e recuperação",
                listOf(
                    HelpEntry(
                        "Criar conta e confirmar e-mail",
                        "Em Usuário → Minha conta, escolha Criar conta. Informe e-mail, senha e confirmação; convite é opcional. Digite o código recebido por e-mail e complete os dados do motorista e veículo. Aguarde a mensagem de confirmação."
                    ),
                    HelpEntry(
                        "O código não chegou",
                        "Confira a grafia do e-mail, a caixa de entrada e o spam. Se solicitar outro código, utilize o correspondente ao envio mais recente e à operação correta. Código de cadastro e código de recuperação têm finalidades diferentes. Se continuar sem receber, informe ao suporte o e-mail, a versão do app, o horário aproximado e a mensagem exibida; nunca envie o código ou a senha."
                    ),
                    HelpEntry(
                        "Entrar e sair",
                        "Entre com seu e-mail e senha. Para sair, use Sair da conta."
                    ),
                    HelpEntry(
                        "Esqueci minha senha",
                        "Toque em Esqueci minha senha, informe seu e-mail e use o código recebido para criar uma nova senha. Depois entre novamente. Nunca compartilhe a senha ou o código."
                    ),
                    HelpEntry(
                        "CPF já cadastrado ou troca de e-mail",
                        "Se seu CPF já tiver cadastro, procure o suporte para confirmar sua identidade e atualizar o acesso. Não use outro CPF para abrir uma segunda conta."
                    ),
                    HelpEntry(
                        "Foto e saudação",
                        "Na conta, selecione a opção de foto e conclua o envio. Confira o retorno da operação e a foto ao lado da saudação e do primeiro nome. O armazenamento remoto da foto é privado. Se falhar, informe o erro e confira a conexão; não envie documentos pessoais como foto de teste."
                    ),
                    HelpEntry(
                        "Boas-vindas e segurança",
                        "Complete seu perfil e volte ao Início. No card de boas-vindas, escolha Configurar meu DriveMax, Conhecer o Premium ou Continuar."
                    )
                )
            )
        )

        // Third topic covers permissions and automatic reading, with seven fixed entries. The
        // minimum Android version for reading by image appears as a number here and again in
        // topics 1, 10 and 12. Because these are separate literals, a change to that requirement
        // has to be repeated in each of them to keep the help consistent. A query written in
        // digits, such as "14", finds all of them, since the number is written the same way in
        // each body.
        add(
            HelpTopic(
                "3. Permissões e leitura automática",
                listOf(
                    HelpEntry(
                        "Autorizar a leitura",
                        "No Início, o aviso Prepare o semáforo mostra as autorizações pendentes. Toque em Autorizar semáforo, escolha DriveMax no Android e habilite Permitir sobre outros apps. Use Ativar leitura de ofertas após ler a explicação e confirme separadamente a leitura por imagem. Volte e toque em Iniciar semáforo. As mesmas opções estão em Início → Semáforo → Leitura e acesso. Abra Piloto automático para conferir a conexão. O Android concede as permissões; alternar telas não exige concedê-las novamente. Se o sistema mostrar a leitura ativada e o DriveMax continuar desconectado, desligue e ligue manualmente o leitor na Acessibilidade. Se a falha voltar, revise a atividade em segundo plano e a limpeza automática do celular."
                    ),
                    HelpEntry(
                        "Configuração restrita do Android",
                        "Se a Acessibilidade estiver bloqueada, use Configurar leitura de tela → Informações do app. No Android 13 ou superior, procure no menu ⋮ a opção Permitir configurações restritas, se ela existir e você confiar no APK instalado. Depois ative DriveMax · leitura de ofertas na Acessibilidade e volte ao app. Os nomes variam conforme o fabricante."
                    ),
                    HelpEntry(
                        "Bateria e janelas no POCO ou Xiaomi",
                        "Nas configurações do celular, permita janelas flutuantes e funcionamento em segundo plano para o DriveMax. Depois teste o Modo Fixo sobre a Uber ou 99. Se o painel não aparecer, revise essas permissões."
                    ),
                    HelpEntry(
                        "Reconhecimento de uma oferta",
                        "Mantenha o cartão da Uber ou 99 visível, com valor, distância e tempo até o embarque e durante a viagem. Cartões incompletos ficam sem cálculo até que os dados possam ser lidos."
                    ),
                    HelpEntry(
                        "Ofertas com Tenho interesse",
                        "Tenho interesse e Viagem enviam uma seleção na Uber. O aceite é contabilizado após a confirmação da atribuição da corrida. Interesse enviado não é uma viagem concluída."
                    ),
                    HelpEntry(
                        "Leitura por texto ou imagem",
                        "O DriveMax lê os dados disponíveis na oferta. No Android 14 ou superior, também pode ler a imagem do cartão, com sua autorização. Algumas telas protegidas não permitem leitura. Você continua responsável por aceitar ou recusar a corrida na Uber ou 99."
                    ),
                    HelpEntry(
                        "Pausar ou retomar análise",
                        "Use Pausar análise na notificação ou o controle de análise no DriveMax para interromper a leitura. Ao parar a análise, confira o card de encerramento da Jornada e informe KM final e horário. A escolha de Uber ou 99 aparece sobre a Home ao abrir o app e se fecha após a seleção. Para trocar depois, use Início → Semáforo → Leitura e acesso → Escolher Uber ou 99. Essa escolha vale somente para este aparelho e não encerra a Jornada. Para retomar a leitura, confira as permissões e toque em Iniciar semáforo. Ocultar somente o painel é diferente de parar a análise."
                    )
                )
            )
        )

        // Fourth topic covers panel modes, models and appearance, with nine fixed entries. The
        // stated ranges (8 to 20 seconds, 0% to 100% transparency, and up to six extra indicators)
        // are plain text, not read from any setting here. Six is written as the word "seis", so a
        // query of "6" will not find these entries, while "seis" matches both this topic and the
        // spoken-indicators entry in topic 6.
        add(
            HelpTopic(
                "4. Semáforo, modelos e aparência",
                listOf(
                    HelpEntry(
                        "Modo Fixo e Modo Dinâmico",
                        "Fixo mantém o painel enquanto a sessão de análise estiver ativa, inclusive sem oferta válida. Dinâmico o exibe quando há dados de uma oferta identificada. Sem dados confirmados, não existe rentabilidade calculada. Em Início → Semáforo → Painel e tema → Exibição do semáforo, confira modo, posição e a permanência disponível de 8 a 20 segundos."
                    ),
                    HelpEntry(
                        "Fechar, minimizar e mover o painel",
                        "Uma nova oferta reconhecida posiciona o cartão de cálculos no topo seguro, abrindo espaço para a oferta. Depois, arraste pelas luzes; a próxima oferta pode levá-lo novamente ao topo. O × pequeno do Fixo muda para Dinâmico e oculta o painel sem pausar a análise. No Trio, Fechar dispensa a oferta atual, muda para Dinâmico e mantém a análise ativa para novas ofertas. Minimizar reduz o painel a um cabeçalho; use o controle de expandir para reabri-lo. Para parar a leitura, use Pausar semáforo. Em Toque Livre, a área de dados permite interagir com o aplicativo abaixo; os controles de fechar, minimizar e arrastar continuam disponíveis."
                    ),
                    HelpEntry(
                        "Escolher um modelo",
                        "Abra Início → Semáforo → Painel e tema → Modelo do semáforo. Escolha Painel, Faixa, Torre, Original, Faixa Essencial, Painel Técnico, Coluna Lateral ou Trio e confira Prévia e ajustes. Cada modelo guarda suas próprias preferências. O Original está disponível no Básico; os demais exigem o acesso indicado na tela."
                    ),
                    HelpEntry(
                        "Transparência, borda e letras",
                        "No modelo selecionado, ajuste a transparência de 0% a 100%: 0% deixa o fundo opaco e valores maiores o tornam mais transparente. Ajuste também a espessura da borda, a paleta e a fonte disponíveis. As preferências dos modelos compactos são guardadas separadamente; confira cada modelo antes de usar."
                    ),
                    HelpEntry(
                        "Temas do aplicativo",
                        "Em Usuário → Preferências → Tema do aplicativo, escolha Original verde, Azul Precisão, Marrom Sofisticação ou Azul Calcinha. Confira também Claro ou Escuro. O tema do app é separado da paleta de cada semáforo; mudar a aparência não altera os cálculos."
                    ),
                    HelpEntry(
                        "Ajustar as luzes",
                        "Abra Início → Semáforo → Painel e tema → Prévia e ajustes. No modelo escolhido, ajuste intensidade, cor e ritmo do pulso conforme as opções disponíveis. A luz indica a avaliação da oferta pelos seus critérios. Quando faltam dados para avaliar, não há resultado de rentabilidade."
                    ),
                    HelpEntry(
                        "Dados fixos e até seis indicadores",
                        "Em Início → Semáforo → Dados do cartão, abra Informações no semáforo e escolha Completa, Personalizada ou Resumida na mesma linha de opções. A seleção vale para o cartão e a leitura do Copiloto. Conforme o modelo e o acesso, são permitidos até seis indicadores adicionais, sem repetir os dados fixos. No Trio, T.TOTAL, KM T., V.TOTAL e NOTA identificam tempo total, distância total, valor total e nota do passageiro. Escolha separadamente os três indicadores centrais do Trio; isso não muda a seleção dos outros modelos. Dados ausentes ficam sem resultado. BOA, ANÁLISE e RUIM orientam sua avaliação, sem aceitar ou recusar a corrida."
                    ),
                    HelpEntry(
                        "Consultar embarque e destino",
                        "No cartão do semáforo, toque em Endereços e confira Embarque e Destino. As informações dependem do que foi reconhecido na oferta atual. Se um endereço visível na Uber ou 99 não aparecer, informe o horário ao suporte e compartilhe o diagnóstico, sem expor nomes ou endereços de passageiros."
                    ),
                    HelpEntry(
                        "Dinheiro e informações do passageiro",
                        "A indicação de dinheiro e os dados do passageiro dependem do que estiver explicitamente disponível e for reconhecido na oferta. A ausência de uma indicação não confirma cartão ou pagamento no app. Não deduza a forma de pagamento apenas pelo símbolo R$."
                    )
                )
            )
        )

        // Fifth topic covers cost per kilometre and the card calculations, with eleven fixed
        // entries. The worked example agrees with the formula entry: 2 + 8 = 10 km and 5 + 15 = 20
        // min, so 20.00 ÷ 10 = 2.00 per km, 20.00 × 60 ÷ 20 = 60.00 per hour, 20.00 ÷ 20 = 1.00
        // per minute, cost 10 × 0.80 = 8.00 and net 20.00 − 8.00 = 12.00. Changing either entry
        // means rechecking the other.
        add(
            HelpTopic(
                "5. Custo por KM e cálculos",
                listOf(
                    HelpEntry(
                        "Informar seu custo real por KM",
                        "Em Início → Meu trabalho → Meu custo e metas, confira Custo em uso. Escolha Informar custo conhecido ou Calcular com meus gastos e confirme para aplicar às novas ofertas. Os métodos não são somados. Enquanto o custo não estiver confirmado, custo e lucro podem aparecer sem resultado. Os dados ficam neste aparelho e separados por conta."
                    ),
                    HelpEntry(
                        "Check azul em Faixas e limites",
                        "Em Início → Semáforo → Faixas e limites, preencha os valores, confira os dados e use a ação de salvar ou confirmar. O check azul indica que a confirmação foi registrada; apenas abrir a tela ou digitar um valor não conclui essa etapa. Confira o retorno de salvamento antes de sair. Os limites são seus critérios de comparação e não garantem lucro."
                    ),
                    HelpEntry(
                        "Usar as réguas de preenchimento",
                        "Nos campos com régua, arraste o controle para escolher um valor entre 0 e 100 ou entre 0 e 5, conforme a escala exibida. A nota do passageiro vai até 5. Os botões − e + e o lápis continuam disponíveis para ajustar ou digitar. Um valor já salvo fora da escala é preservado até você alterá-lo; quando o campo permitir um valor maior, use a digitação. Confira o (?) e confirme em Salvar ou Concluir."
                    ),
                    HelpEntry(
                        "Como formar o custo por KM",
                        "Em Início → Meu trabalho → Meu custo e metas → Calcular com meus gastos, informe veículo, gastos e jornada. Use (?) para conferir o preenchimento e confirme os dados. Consulte Resultado e Composição do custo para entender o valor. Custo e desembolso são visões diferentes dos mesmos gastos e não devem ser somados. Um gasto opcional não informado pode aparecer como zero; dados obrigatórios ainda precisam ser preenchidos. Se você informou um custo conhecido, não haverá composição detalhada nem cálculo de consumo."
                    ),
                    HelpEntry(
                        "Meu custo com carro alugado",
                        "Em Meu custo, escolha Alugado. No modo alugado, IPVA, seguro, licenciamento e depreciação ficam fora dos encargos de propriedade do motorista. Em Contrato, informe o aluguel mensal e, somente quando houver cobrança à parte, o valor de quilometragem extra cobrado no mês. O adicional é opcional: vazio não gera cobrança e o aplicativo não estima excedentes, limites ou tarifas. Combustível ou energia, outros fixos operacionais e manutenção e pneus não incluídos no aluguel continuam no cálculo. Marque os itens incluídos para evitar contá-los duas vezes. Os campos de veículo próprio ou financiado ficam preservados para quando você voltar a esses modos."
                    ),
                    HelpEntry(
                        "Fórmulas do cartão",
                        "KM total = KM até embarque + KM da viagem. Minutos totais = minutos até embarque + minutos da viagem. R$/KM = bruto ÷ KM total; R$/hora = bruto × 60 ÷ minutos totais; R$/min = bruto ÷ minutos totais. Custo = KM total × custo por KM salvo. Resultado líquido calculado = bruto − custo. No rodapé do Trio, consumo estimado em litros = KM total ÷ consumo médio do veículo informado em km/L. Distância e consumo válidos precisam estar disponíveis; sem eles, a estimativa não é preenchida com um valor padrão. Essa projeção não é medição do combustível efetivamente gasto. O pequeno círculo azul CA identifica um cálculo automático a partir dos dados disponíveis ou informados por você. Um valor final digitado continua manual, mesmo quando coincide com a sugestão. CA não confirma aceite, conclusão da viagem ou crédito recebido."
                    ),
                    HelpEntry(
                        "Exemplo de cálculo",
                        "Exemplo ilustrativo: bruto 20,00; embarque 2 KM e 5 min; viagem 8 KM e 15 min; custo configurado 0,80 por KM. Total: 10 KM e 20 min. Indicadores: 2,00 por KM, 60,00 por hora e 1,00 por minuto. Custo calculado: 8,00. Resultado líquido calculado: 12,00. Esses números não são uma oferta real."
                    ),
                    HelpEntry(
                        "Verde, amarelo e vermelho",
                        "As cores seguem os critérios ativos e as faixas salvas em Início → Semáforo → Faixas e limites. Verde indica a faixa ideal; amarelo pede análise; vermelho indica que um critério ativo ficou fora do limite definido. Confira também valores mínimos, tempo e distância, quando habilitados. Os limites são seus critérios de comparação e não garantem lucro. A decisão final é sua."
                    ),
                    HelpEntry(
                        "Roxo e adicionais incluídos",
                        "Roxo indica dados incompletos e não avalia rentabilidade. O leitor tenta confirmar os campos, sem aproveitar o cálculo da oferta anterior. Um adicional anunciado como incluído no preço não deve ser somado novamente. Distância ou tempo ausente não são deduzidos apenas do R$/KM exibido pelo app de transporte."
                    ),
                    HelpEntry(
                        "Calculado não é realizado",
                        "Mesmo usando o seu custo por KM, o resultado é uma projeção da oferta. Retorno vazio, alterações de rota, tempo extra, pedágios e gastos não informados podem mudar o resultado real. Aceitar uma oferta não confirma recebimento ou conclusão."
                    ),
                    HelpEntry(
                        "Custos antigos no histórico",
                        "O histórico preserva o custo confirmado quando cada corrida foi registrada. Alterar hoje o custo por KM não recalcula silenciosamente viagens antigas. Registros sem confirmação de custo não são tratados como custo zero: bruto continua visível, mas custo e líquido totais ficam indisponíveis. Zero é válido somente quando foi informado e confirmado como zero."
                    )
                )
            )
        )

        // Sixth topic covers the voice copilot, sounds and volume, with eight fixed entries. The
        // ten-minute interval is written as "dez minutos", so a digit query for it fails. The menu
        // path through "Copiloto e sons" recurs in topics 1 and 12 as literal text, so renaming
        // that menu needs changes in all three topics. The platform-first spoken order appears
        // only in the Parceiro entry; the Tamo Junto entry starts directly with its colour
        // phrases.
        add(
            HelpTopic(
                "6. Copiloto, som e volume",
                listOf(
                    HelpEntry(
                        "Avisos durante a viagem",
                        "Ative Frases ao lado do som no Início ou em Início → Semáforo → Copiloto e sons → Avisos durante a viagem → Frases durante a viagem. Com a leitura ativa, o primeiro aviso vem após dez minutos. Os próximos respeitam um intervalo mínimo de dez minutos entre os despachos, em ordem aleatória: vinte frases, saudações por horário, horas e clima disponível. Não dependem do aceite nem do início da viagem. Pausar, desligar ou trocar de conta interrompe e reinicia a contagem, sem acumular avisos. Cada fala começa com Senhor e meio segundo de pausa. As ofertas têm prioridade. Os avisos usam a voz associada ao perfil Masculina. Tom tecnológico ajusta essa voz sem instalar outra."
                    ),
                    HelpEntry(
                        "Clima por cidade",
                        "Em Frases durante a viagem, permita a consulta, busque e selecione sua cidade e use Ouvir clima agora. A previsão do MET Norway usa a cidade confirmada, sem acompanhar sua posição. Os provedores recebem o IP da conexão e a cidade ou região consultada, conforme o aviso de permissão. A tela distingue previsão salva, atualização, cidade ausente, falha e intervalo do provedor, indicando quando uma nova consulta será permitida. A busca de cidades depende do serviço disponível no Android. Sem previsão válida, nenhum dado de clima é inventado ou falado. Para ouvir, associe uma voz ao perfil Masculina no Copiloto. O clima pode ser desligado separadamente."
                    ),
                    HelpEntry(
                        "Ativar e testar a voz",
                        "Abra Início → Semáforo → Copiloto e sons → Modo Carro por Voz → Voz do Copiloto. Estilo, voz e velocidade ficam nessa tela. Você pode configurar e ouvir a prévia mesmo com a leitura automática do Copiloto desligada. A velocidade escolhida vale para os cartões e as frases. Escolha Objetivo, Parceiro ou Tamo Junto. No app, escolha Masculina ou Feminina, ouça uma voz instalada e associe ao perfil. Ajustar no Android é um botão opcional para abrir as configurações de voz do aparelho; não substitui uma associação salva. A seleção anterior permanece até você escolher outra. Use Ouvir prévia para conferir; mudanças valem para a próxima oferta, sem repetir a já anunciada. Teste parado, com volume de mídia audível."
                    ),
                    HelpEntry(
                        "Frases do Parceiro",
                        "Primeiro é anunciada a plataforma Uber ou 99, identificada pela origem da oferta. Depois, antes dos dados do cartão: verde — Ótima corrida; amarelo — Você escolhe; vermelho — Deixa passar."
                    ),
                    HelpEntry(
                        "Frases do Tamo Junto",
                        "Antes dos dados do cartão: verde — Bora que é boa; amarelo — Se pá vai nessa; vermelho — Deixa quieto, muito ruim. A fala orienta a comparação e não executa aceite ou recusa."
                    ),
                    HelpEntry(
                        "Quais números são falados",
                        "A leitura acompanha exatamente o modo e os indicadores escolhidos: Completa lê até seis indicadores não fixos disponíveis; Personalizada lê a seleção salva; Resumida lê a seleção de resumo. Um dado já fixo no modelo não é repetido. Dados ausentes são omitidos; custo e líquido exigem custo configurado. O jingle configurado termina antes da fala, sem sobreposição entre os dois. Valores inteiros não incluem zero zero. O estilo altera a introdução; a escolha da voz altera quem fala, sem mudar os cálculos."
                    ),
                    HelpEntry(
                        "Volume do celular e Bluetooth",
                        "O Copiloto usa o volume de mídia do celular. Confira se o som está ativo e se a saída Bluetooth está conectada. Em Início → Semáforo → Copiloto e sons → Modo Carro por Voz → Voz do Copiloto, use Ouvir prévia para testar."
                    ),
                    HelpEntry(
                        "Jingles e repetições",
                        "Em Início → Semáforo → Copiloto e sons, configure os sons verde e vermelho separadamente. Uma nova oferta reconhecida aciona o aviso; a mesma oferta não deve ser anunciada como outra corrida. Se houver repetição indevida, envie ao suporte o diagnóstico e a versão do app."
                    )
                )
            )
        )

        // Seventh topic covers the summary, wallet, work shift, private trips, observed zones and
        // navigation. With fifteen fixed entries it is the largest topic. The zones entry states
        // concrete limits (a map refresh every 5 minutes, positions no older than 60 seconds,
        // accuracy within 100 m, and at least 5 cards within 60 minutes). Nothing in this object
        // supplies those figures, so any change to them has to be typed here again.
        add(
            HelpTopic(
                "7. Resumo, Carteira e Sua viagem",
                listOf(
                    HelpEntry(
                        "Resumo por dia, mês ou ano",
                        "Abra Resumo e escolha Dia, Mês ou Ano e a data de referência. Todos os apps mostra a Jornada geral; filtrar Uber, 99 ou Particular filtra recebimentos sem dividir os km ou horas compartilhados. Números positivos ficam verdes, negativos vermelhos; zero e valores indisponíveis ficam neutros. Toque em (?) ao lado do indicador para ver a fórmula, os valores usados e as informações faltantes. A ajuda permanece aberta até Fechar ou Voltar. Custos ausentes não viram zero. A Carteira reúne uma lista de corridas, com valores ofertados e recebidos separados."
                    ),
                    HelpEntry(
                        "Iniciar e encerrar a Jornada",
                        "Abra Início → Meu trabalho → Jornada. Na primeira ativação da análise no dia, confira o card da Jornada e informe o KM inicial e o horário de início. Ao parar a análise, confira KM final e horário de término no card de encerramento. Ao religar depois de encerrar, o card Iniciar jornada reaparece com o último KM salvo e o horário atual. Confirme para registrar a nova operação. Se for continuação, feche o card: a leitura liga usando a jornada existente. Cada abertura e fechamento fica separado. Jornada Total agrupa o dia em um cartão: km final da última operação menos km inicial da primeira, e horário do último término menos horário do primeiro início, incluindo os intervalos. Os custos já registrados de cada operação são preservados. Para corrigir registros individuais, abra Saiba mais · corrigir jornadas do dia. Nos relatórios semanais e mensais, somamos os fechamentos diários. Depois de salvar o encerramento, ele só é solicitado novamente quando há operação em andamento. Alternar entre Uber e 99 mantém a mesma Jornada; não registre outro início só por trocar de plataforma."
                    ),
                    HelpEntry(
                        "Corrigir KM e horários da Jornada",
                        "Em Início → Meu trabalho → Jornada, toque em Editar km e horários para ajustar KM inicial, KM final, início ou fim. Digite apenas os números dos horários; as barras e os dois-pontos aparecem automaticamente no formato DD/MM/AAAA HH:MM. O início é preenchido ao ligar e o fim ao encerrar; você pode ajustar os valores. Para corrigir o horário de término de uma Jornada ativa, encerre primeiro o semáforo. Confira os novos dados e toque em Salvar correção. A correção preserva os valores anteriores para consulta; não é necessário apagar a Jornada e começar de novo. Os dados são informados por você, não uma medição automática do veículo."
                    ),
                    HelpEntry(
                        "Lançar uma corrida",
                        "Na Carteira, selecione uma ou mais corridas e abra Ações → Contabilizar. Informe o valor efetivamente recebido, confira a data do recebimento e confirme a realização das corridas. O valor ofertado não preenche o recebido. Uma corrida já recebida não é contabilizada novamente. Retirar contabilização remove somente o recebimento dos totais, preservando a oferta e a imagem. Em Início → Meu trabalho → Outras ferramentas, Registro manual continua disponível para corridas sem oferta correspondente."
                    ),
                    HelpEntry(
                        "Oferecida, aceita, recusada e concluída",
                        "Cada oferta vinculada aparece uma vez na Carteira. Aceita indica aceite reconhecido ou confirmado pelo motorista. A leitura automática registra um evento somente quando há evidência de aceite, recusa, expiração ou cancelamento ligada à oferta. Desaparecer ou trocar de cartão não confirma um desfecho. Na Uber, Tenho interesse pode ser somente uma seleção, sem atribuição. Recusadas, expiradas e canceladas têm situações próprias. Uma corrida pode ter aceite seguido de cancelamento; não some esses eventos como corridas diferentes. Sem decisão confirmada não vira recusa automaticamente. Recebido exige valor, data e confirmação separados do aceite."
                    ),
                    HelpEntry(
                        "Relatório diário",
                        "No Resumo, Dia reúne os recebimentos confirmados e os resultados da Jornada registrada. O valor ofertado e o aceite não comprovam recebimento. O custo usa o valor por km registrado em cada operação; um dado ausente mantém o indicador indisponível. Na Carteira, confira cada corrida e use Relatório para exportar os mesmos valores da consulta."
                    ),
                    HelpEntry(
                        "Consultar dia, semana ou mês",
                        "Na Carteira, escolha Dia, Semana ou Mês e a data de referência. Use Aplicativo e Situação para filtrar a lista única. O resumo financeiro mantém o período inteiro. Para imprimir ou salvar somente algumas corridas, selecione-as e abra o menu lateral. Ofertado mostra o cartão original; Recebido usa somente o recebimento confirmado no período. Para contabilizar, informe o valor real e a data. Para corrigir um engano, use Retirar contabilização: a oferta e a imagem permanecem. Excluir também remove a corrida correspondente dos totais, após confirmação. Viagens particulares mantêm sua gestão própria. Eventos antigos podem ficar incompletos após 30 dias; a retenção dos eventos não apaga os lançamentos financeiros. Valores sem custo ou data confirmados não são preenchidos com zero. Dados sem data ficam separados. Relatórios por período ou seleção podem ser impressos, salvos em PDF, CSV ou planilha Excel, conforme seu acesso."
                    ),
                    HelpEntry(
                        "Ampliar Jornada e resultado",
                        "Abra Resumo para consultar Dia, Mês ou Ano. Na Carteira, Ver resumo completo também mostra os resultados da Jornada. Toque em (?) ao lado do indicador para abrir a explicação, a fórmula e os valores usados. A ajuda fica aberta até Fechar ou Voltar. Um número positivo fica verde e um negativo vermelho; zero e dados ausentes ficam neutros. As consultas não alteram registros."
                    ),
                    HelpEntry(
                        "Entender o resultado da Jornada",
                        "O tempo diário vai do primeiro início ao último término, incluindo os intervalos. Os KM são a diferença entre o primeiro hodômetro inicial e o último final. Em semana ou mês, são somados os totais de cada dia. A receita reúne corridas concluídas; o custo soma a distância de cada operação pelo custo/km salvo nela, sem cobrar os intervalos nem repetir o custo das corridas. Líquido = receita − custo. Uma jornada em aberto ou um custo não informado pode deixar o resultado parcial ou indisponível; ausência não significa zero."
                    ),
                    HelpEntry(
                        "Planejar uma viagem particular",
                        "Em Início → Meu trabalho → Sua Viagem, toque em Agendar viagem. Use um único registro nas etapas Orçar → Aprovar → Planejar → Agendar. Em Orçar, informe viagem, cliente, percurso total, duração, preço por km e pedágios e extras. Em Aprovar, informe o total combinado e solicite caução de pelo menos 30%; digite o valor efetivamente recebido e confirme somente depois de conferir. Solicitar a caução não registra recebimento. Em Planejar, confira percurso com passageiro, busca, retorno e duração. Em Agendar, escolha data e horário e confirme; mantenha Mostrar este agendamento na Home marcado para exibi-lo na tela inicial. Ver recebimentos reúne as parcelas confirmadas e o saldo. Adiantamentos e acertos parciais não concluem a viagem. Se tudo já foi adiantado, confirme expressamente a viagem realizada sem registrar novo dinheiro. A Carteira permanece na barra inferior. Para imprimir documentos, use o menu móvel da agenda. Custos e lucro não aparecem no documento do cliente."
                    ),
                    HelpEntry(
                        "Prévia, recibo e compartilhamento",
                        "Abra Orçamento para revisar o documento e preencher ou editar cliente e motorista. Para Recibo, confirme o recebimento somente depois de receber o valor; é uma declaração sua, sem conferência bancária automática. Na prévia, use o compartilhamento e escolha WhatsApp ou outro aplicativo. Confira o destinatário e envie você mesmo. Emitir ou compartilhar o documento não registra automaticamente uma receita."
                    ),
                    HelpEntry(
                        "Recibo e lançamento local",
                        "Depois da confirmação de recebimento, use Lançar nas Finanças se quiser registrar a viagem, preenchendo os dados solicitados. Esse lançamento é uma ação separada da emissão do recibo e deve ser feito uma única vez. Os registros ficam separados por conta neste celular; exporte os que deseja guardar."
                    ),
                    HelpEntry(
                        "Viagem",
                        "Abra Início → Meu trabalho. Em Outras ferramentas, abra Viagem. As etapas Aceite confirmado, Em viagem e Concluída dependem de controles visíveis da mesma viagem no app de transporte. Mover o mapa, trocar de aplicativo, o cartão sumir ou passar o tempo não confirma uma etapa. Sem evidência suficiente, o estado permanece sem confirmação. Conclusão e cancelamento encerram os lembretes daquela viagem. Com as frases ativas, uma conclusão confirmada pode gerar um único aviso para conferir a Carteira, sem esperar atrás de uma oferta. Concluir não registra receita: use Conferir na Carteira e informe o valor efetivamente recebido."
                    ),
                    HelpEntry(
                        "Zonas observadas",
                        "Abra Início → Meu trabalho. Em Outras ferramentas, abra Zonas observadas. Cada ocorrência única reconhecida pelo leitor atualiza sua zona; releituras da mesma ocorrência não somam. Escolha Todos, Uber ou 99 e Hoje, 7 ou 30 dias; o histórico ampliado exige autorização própria e não recupera ofertas que já expiraram. Toque na quantidade do mapa para ver a separação Uber/99 da zona. O local é a área aproximada do aparelho quando o cartão foi lido, não o embarque ou destino. Sem posição recente e precisa, não se inventa uma zona. Em (?) → Rever autorização local, o acompanhamento opcional mantém uma notificação com Parar, mesmo usando Uber/99; precisa do leitor ativo e das permissões de localização. A posição do mapa é revista a cada 5 minutos. O leitor aproveita posições recentes dos aplicativos ativos; uma posição com mais de 60 segundos ou precisão pior que 100 m não localiza cartões. Com o copiloto de voz ativado, entrar numa zona com pelo menos 5 cartões únicos nos últimos 60 minutos pode emitir ‘Você está entrando em uma zona de boas chamadas’, sem repetir na mesma entrada ou interromper avisos de corrida. Volume de ofertas não garante ganhos. Não há envio de cartões ou posições a IA, nem salvamento de trajetória ou coordenada exata. Desativar e apagar zonas não altera a Carteira ou a Jornada."
                    ),
                    HelpEntry(
                        "GPS e rota externa",
                        "Em Início → Meu trabalho → Navegação, escolha Google Maps, Waze ou Perguntar sempre e use Planejar rota. Para calcular uma viagem, informe no DriveMax a distância, o tempo e os pedágios do percurso. Confira a rota no aplicativo de navegação escolhido."
                    )
                )
            )
        )

        // Eighth topic covers plans, the 30-day trial and referrals, with eight entries. The
        // free-plan and premium entries build their bodies around PlanBenefits.paragraph(false)
        // and paragraph(true), with availability() added for premium, joined by newline
        // characters. They are evaluated each time topics runs. Newlines are whitespace, so search
        // words never span them. Three entries change with playEdition. The referral limit text is
        // self-consistent: 12 bonuses × 30 days = 360 days within 365 days.
        add(
            HelpTopic(
                "8. Planos, teste de 30 dias e indicações",
                listOf(
                    HelpEntry(
                        "Básico gratuito",
                        "O Básico é gratuito e não tem prazo de expiração.\n${PlanBenefits.paragraph(false)}\nPermissões, compatibilidade e disponibilidade do serviço continuam necessárias."
                    ),
                    HelpEntry(
                        "O que o Premium inclui",
                        "${PlanBenefits.availability()}\n${PlanBenefits.paragraph(true)}\nComprar um plano não concede permissões do Android automaticamente."
                    ),
                    HelpEntry(
                        "30 dias gratuitos",
                        "Conclua cadastro, confirmação e elegibilidade do CPF para o teste Premium de 30 dias, uma vez por CPF elegível, com ou sem indicação. Ao terminar, você segue no Básico gratuito se não houver outro benefício ou período contratado válido. O término do teste não autoriza cobrança automática."
                    ),
                    HelpEntry(
                        "Prazo e prorrogação",
                        if (playEdition) {
                            "No Início, o pequeno selo dourado Premium com estrela fica abaixo do logo; DR indica os dias restantes. Em Usuário → Minha assinatura, confira a data final. Se ainda houver dias de teste ou de uma compra pelo Mercado Pago, aguarde esse prazo terminar para comprar pelo Google Play. Confira a validade informada pela loja."
                        } else {
                            "No Início, o pequeno selo dourado Premium com estrela fica abaixo do logo; DR indica os dias restantes. Em Usuário → Minha assinatura, confira a data final. Para prorrogar, escolha outro período e confirme a nova compra. O período comprado é acrescentado ao acesso ainda válido."
                        }
                    ),
                    HelpEntry(
                        "Onde contratar ou consultar",
                        if (playEdition) {
                            "Em Usuário → Minha assinatura, escolha o período e confira o valor mostrado pelo Google Play. A tela informa se a contratação está disponível. A compra só ocorre após sua confirmação na loja."
                        } else {
                            "Em Usuário → Minha assinatura, escolha o período, confira o preço total e continue para pagamento. A contratação é feita pelo app; o site não vende assinaturas."
                        }
                    ),
                    HelpEntry(
                        "Preços e períodos",
                        if (playEdition) {
                            "Confira o preço e o período exibidos pelo Google Play antes de confirmar. A compra é avulsa, sem renovação automática."
                        } else {
                            "Em Minha assinatura, abra Pagamentos e escolha 1, 6 ou 12 meses. Confira o valor total antes de pagar. A compra é avulsa, sem renovação automática."
                        }
                    ),
                    HelpEntry(
                        "Como indicar um amigo",
                        "Em Usuário → Indique e ganhe, gere um convite e compartilhe com seu amigo. Ele informa o código no Cadastro ou em Assinaturas, confirma o e-mail e completa o perfil com CPF elegível. Acompanhe o bônus e a validade na sua assinatura."
                    ),
                    HelpEntry(
                        "Limites dos bônus",
                        "Há até 12 convites disponíveis por vez. Um código é usado uma vez; ao ser utilizado, libera vaga para gerar outro. Uma indicação validada acrescenta 30 dias ao indicador. O indicado mantém o teste original de 30 dias por CPF, sem duplicar o benefício. O indicador recebe um aviso na Home. O limite é de 12 bônus, equivalentes a 360 dias, em 365 dias. Cada CPF indicado vale uma vez."
                    )
                )
            )
        )

        // Ninth topic covers payment and cancellation and uses listOfNotNull, so its entry count
        // depends on playEdition. The other edition gets thirteen entries and the store edition
        // eleven, because two entries become null there. Nine entries switch their body text
        // between editions, and two (the refund-and-access entry and the final
        // renewal-and-cancellation entry) read the same in both. Their relative order stays the
        // same in both editions.
        add(
            HelpTopic(
                "9. Pagamento, confirmação e cancelamento",
                listOfNotNull(
                    HelpEntry(
                        "Navegador do checkout",
                        if (playEdition) {
                            "Quando disponível, a compra é apresentada pelo Google Play. Confira o preço e as condições antes de confirmar."
                        } else {
                            "Quando o pagamento estiver disponível, o checkout abre em um navegador habilitado no celular. Se houver uma escolha, selecione um dos navegadores apresentados. Não é necessário instalar uma marca específica. Se nenhum estiver habilitado, habilite um e retome o mesmo pedido em Meus pagamentos."
                        }
                    ),
                    HelpEntry(
                        "Consultar um pagamento anterior",
                        if (playEdition) {
                            "Em Minha assinatura, consulte suas compras Google Play e a validade do Premium. Use Atualizar para conferir a situação e Restaurar para verificar compras vinculadas à conta da loja."
                        } else {
                            "Abra Meu pagamento ou Meus pagamentos e toque em Consultar pagamento. A ficha mostra o valor, a situação, os valores pagos e devolvidos e as datas disponíveis do plano. A consulta não inicia outra cobrança. Para conferir informações mais recentes, use Atualizar pagamento."
                        }
                    ),
                    HelpEntry(
                        "Canal de pagamento",
                        if (playEdition) {
                            "As compras disponíveis nesta edição são feitas pelo Google Play. A tela informa se a contratação está liberada. Para uma divergência de acesso, confira suas compras e procure o suporte."
                        } else {
                            "Consulte a disponibilidade de contratação em Usuário → Minha assinatura. Em Pagamentos, escolha 1, 6 ou 12 meses. Depois, escolha Mercado Pago, com as formas que ele oferecer, ou Pix próprio, com conferência do comprovante. Os dois caminhos são de pagamento único, sem renovação automática. O site não vende assinaturas."
                        }
                    ),
                    HelpEntry(
                        "Passo a passo do checkout",
                        if (playEdition) {
                            "1. Em Planos e assinaturas, escolha o período. 2. Confira o preço. 3. Toque em Pagar pelo Google Play quando disponível. 4. Revise e confirme na loja. 5. Volte à Minha assinatura e confira o acesso. Se necessário, use Atualizar ou Restaurar. O suporte não solicita senha bancária nem códigos."
                        } else {
                            "1. Em Usuário → Minha assinatura, confira se a contratação está disponível e abra Pagamentos. 2. Escolha 1, 6 ou 12 meses e confira o valor total. 3. Quando habilitado, toque em Pagar com Mercado Pago e confirme o plano. 4. No checkout hospedado pelo Mercado Pago, use uma das formas efetivamente apresentadas para esse pedido e confira os dados antes de confirmar. O banco pode solicitar uma verificação de segurança. 5. Ao terminar, volte manualmente ao DriveMax e confira Meu pagamento em Minha assinatura. Abertura ou retorno do checkout não confirma o pagamento nem libera o Premium por si só."
                        }
                    ),
                    HelpEntry(
                        "Evitar pedido ou pagamento duplicado",
                        if (playEdition) {
                            "Se a compra já aparece no Google Play, use Atualizar ou Restaurar antes de tentar outra compra. Confira a mesma conta DriveMax e a conta da loja usadas na contratação. Se o acesso não mudar, procure o suporte sem pagar novamente."
                        } else {
                            "Se a conexão cair, retome o pedido existente antes de tentar uma nova compra. Use Retomar pagamento ou Abrir pagamento na lista, quando disponíveis. Se o pagamento já estiver aprovado no provedor, não pague novamente para tentar liberar o acesso; atualize o pedido e procure suporte."
                        }
                    ),
                    HelpEntry(
                        "Novos checkouts indisponíveis",
                        if (playEdition) {
                            "Em Minha assinatura, toque em Atualizar. Confira a conta da Google Play e o término de outros benefícios vigentes. Se já comprou, use Restaurar antes de tentar outra compra."
                        } else {
                            "Atualize Minha assinatura e confira a conexão. Se já houver um pedido, consulte-o em Meus pagamentos antes de tentar outro. Uma tentativa nunca enviada para pagamento pode vencer após 15 minutos. O vencimento desse acesso não cancela Pix já emitido nem apaga pagamento confirmado. Se a situação continuar pendente ou você já pagou, atualize o pedido ou procure o suporte sem pagar novamente."
                        }
                    ),
                    HelpEntry(
                        "Aguardando, recusado ou em análise",
                        if (playEdition) {
                            "Uma compra pendente libera o Premium somente após a confirmação. Aguarde a decisão da loja se houver análise. Confira as formas de pagamento oferecidas pelo Google Play."
                        } else {
                            "Aguardando significa que não há confirmação de pagamento concluído. Em análise exige aguardar a decisão do provedor. Recusado não concede acesso. PIX e cartão dependem do que o checkout efetivamente oferecer; não use transferências fora do pedido para tentar desbloqueá-lo."
                        }
                    ),
                    if (playEdition) {
                        // Store edition: this slot is null, and listOfNotNull discards it, so the
                        // own-Pix entry is not shown and no null ever reaches HelpTopic. Replacing
                        // listOfNotNull with listOf would give a list with nullable elements
                        // instead.
                        null
                    } else {
                        // Other edition only: Pix instructions with manual confirmation, placed
                        // between the pending-status entry and the checkout-login entry. They tell
                        // the user to pay by QR code or copy-and-paste code, email the receipt and
                        // wait up to 12 hours for manual release. Unlike the checkout entries
                        // around it, this text has no counterpart in the store edition.
                        HelpEntry(
                            "Pix próprio: QR e comprovante",
                            "Depois de escolher o plano de 1, 6 ou 12 meses em Pagamentos, abra Pix próprio e consulte o valor. Confira o beneficiário e o valor no QR Code ou no Pix Copia e Cola antes de pagar pelo seu banco. Envie um e-mail para contato@suporte.example, informe seu nome e CPF e anexe o comprovante. Abrir o aplicativo de e-mail não comprova o envio nem o recebimento; confira o anexo e envie você mesmo. A liberação é manual, em até 12 horas após a comprovação do pagamento. Enquanto aguarda a conferência, não faça outro Pix para o mesmo pedido."
                        )
                    },
                    if (playEdition) {
                        // Store edition: a second null, also removed by listOfNotNull. The
                        // checkout-login entry is therefore missing from that edition as well, and
                        // the entries that follow move up.
                        null
                    } else {
                        // Other edition only: guidance for when the hosted checkout asks the user
                        // to sign in. It says an account with the checkout provider is optional,
                        // suggests guest payment, and lists the data not to send to support. In
                        // the store edition it has no replacement entry, since the slot above
                        // yields null.
                        HelpEntry(
                            "Checkout pediu login",
                            "Não é obrigatório ter conta no Mercado Pago. Procure a opção de pagar sem conta ou como convidado, quando apresentada. Entrar em uma conta Mercado Pago é opcional. Se não encontrar uma forma de continuar sem conta, volte ao DriveMax e procure o suporte antes de continuar; informe o pedido e a mensagem, sem enviar senha, código de autenticação ou dados completos do cartão. Não crie pedidos repetidos."
                        )
                    },
                    HelpEntry(
                        "Pagamento confirmado e Premium",
                        if (playEdition) {
                            "A validade é a confirmada pelo Google Play. Confira o Premium e a data final em Minha assinatura. Use Atualizar ou Restaurar se necessário."
                        } else {
                            "Após a confirmação do pagamento, confira o Premium e a data final em Minha assinatura. Se houver um período ainda válido, o novo período começa depois dele."
                        }
                    ),
                    HelpEntry(
                        "Devolução e atualização do acesso",
                        "Peça o reembolso ao suporte e acompanhe a resposta. Após uma devolução confirmada, consulte Minha assinatura. Outros períodos ou bônus ainda válidos podem manter seu Premium."
                    ),
                    HelpEntry(
                        "Paguei e o acesso não mudou",
                        if (playEdition) {
                            "Em Minha assinatura, use Atualizar ou Restaurar. Confira a conta DriveMax e a conta da Google Play usadas na compra. Se o acesso não mudar, procure o suporte com a referência da compra; não pague novamente. Não envie senha, dados completos do cartão ou códigos."
                        } else {
                            "Volte a Minha assinatura, toque em Atualizar pagamentos e confira a mesma conta usada na contratação. Se o pagamento já estiver aprovado e o acesso não atualizar, informe ao suporte o identificador do pedido, o valor, o horário e a mensagem exibida. Não envie cartão completo, código de segurança, senha ou código de autenticação. Aguarde a conferência antes de pagar novamente."
                        }
                    ),
                    HelpEntry(
                        "Renovação, cancelamento e devolução",
                        "A compra atual é avulsa, sem renovação automática. Não contratar outro período não gera uma nova cobrança. Em Minha conta, no rodapé abaixo de Excluir minha conta, toque em Cancelamento para abrir as orientações. Para solicitar cancelamento, arrependimento ou análise de devolução, use contato@suporte.example e informe o pedido. A solicitação não é confirmação de estorno. Exclusão da conta, cancelamento e reembolso são processos distintos; os direitos legais permanecem preservados."
                    )
                )
            )
        )

        // Tenth topic covers camera recording, videos and card captures, with seven fixed entries.
        // The recording-window choices of 5, 10, 15, 30 or 60 minutes are listed only as text
        // here. The capture entry names a fixed Pictures subfolder and the minimum Android version
        // shared with topics 1, 3 and 12, so both need changing here whenever they change
        // elsewhere.
        add(
            HelpTopic(
                "10. Câmera, vídeos e capturas",
                listOf(
                    HelpEntry(
                        "Iniciar e parar a câmera",
                        "Em Início → Meu trabalho → VideoMAX, confira o acesso Premium e autorize a câmera. O microfone é opcional e tem permissão separada. Inicie a gravação por sua ação e use o controle de parada quando desejar. O pequeno ponto verde no semáforo indica a gravação ativa; confira também a notificação do Android."
                    ),
                    HelpEntry(
                        "Gravação em ciclo",
                        "Selecione a janela de 5, 10, 15, 30 ou 60 minutos. O ciclo substitui arquivos antigos para manter a janela escolhida; não é garantia de um único arquivo com essa duração. Copie para fora do ciclo o vídeo que quiser preservar. Falta de espaço, perda de permissão, falha de câmera ou encerramento pelo Android podem interromper a gravação."
                    ),
                    HelpEntry(
                        "Onde ficam os vídeos",
                        "Os vídeos ficam no próprio celular, na pasta VideoMAX quando o salvamento público é concluído. Se o sistema não permitir a publicação, uma cópia pode permanecer na área local do app. Confira o estado exibido e localize o arquivo antes de apagar dados ou desinstalar. O recurso não faz upload automático nem backup na nuvem."
                    ),
                    HelpEntry(
                        "Baixar vídeos para guardar",
                        "Em Início → Meu trabalho → VideoMAX → Vídeos deste celular, use Baixar vídeo para escolher o destino de um arquivo. Para vários, marque os vídeos ou use Selecionar todos e toque em Baixar selecionados; escolha uma pasta permitida pelo Android. Confira o retorno da operação e abra as cópias no destino escolhido antes de excluir os originais. O download não envia os arquivos à nuvem."
                    ),
                    HelpEntry(
                        "Excluir vídeos da conta",
                        "Use Excluir vídeo, Excluir selecionados ou Excluir todos os vídeos desta conta e confira a quantidade antes de confirmar. A exclusão remove o original no DriveMax e a cópia vinculada em VideoMAX; não remove cópias baixadas para outros destinos. Trechos ainda em gravação ou salvamento são preservados. Se houver falha, confira a mensagem, atualize a lista e tente novamente apenas os restantes. A exclusão não pode ser desfeita."
                    ),
                    HelpEntry(
                        "Salvar cartões de ofertas",
                        "Em Início → Semáforo → Leitura e acesso, ative separadamente Salvar cartões no celular e confirme o aviso. A captura automática requer Android 14 ou superior e o reconhecimento da oferta por imagem. O destino é Imagens/DriveMax/Capturas. Leitura apenas por texto não gera imagem. Desativar novos salvamentos não apaga os arquivos existentes."
                    ),
                    HelpEntry(
                        "Cuidado com passageiros e arquivos",
                        "Capturas e vídeos podem conter endereços, imagens e voz de outras pessoas. Utilize somente para finalidade legítima e não compartilhe dados sem necessidade. Autorizar termos ou Premium não autoriza gravação oculta. Gerencie seus arquivos no celular e preserve separadamente o que precisa guardar."
                    )
                )
            )
        )

        // Eleventh topic covers privacy, account deletion and the terms documents. Its four
        // entries are fixed and do not change with playEdition. The retention entry refers users
        // to the privacy and retention policy shown in the app instead of stating deadlines, so no
        // time limits appear here to keep in sync with that document.
        add(
            HelpTopic(
                "11. Privacidade, exclusão e documentos",
                listOf(
                    HelpEntry(
                        "Consultar os termos",
                        "Em Usuário → Minha conta → Termos e privacidade, consulte os documentos. Para concluir o cadastro, confirme o aceite dos Termos de Uso e a ciência da Política de Privacidade."
                    ),
                    HelpEntry(
                        "Excluir minha conta",
                        "Em Usuário → Minha conta → Excluir minha conta, leia o aviso e confirme sua identidade. Aguarde a confirmação da exclusão. Desinstalar o app não exclui a conta nem solicita reembolso. Guarde antes os arquivos que deseja conservar."
                    ),
                    HelpEntry(
                        "Retenção e direitos",
                        "Para consultar, corrigir ou solicitar exclusão dos seus dados, use Minha conta ou contato@suporte.example. Confira os prazos e exceções na Política de Privacidade e Retenção apresentada no aplicativo. Registros financeiros, comprovantes e identificação protegida de benefícios têm tratamento específico. O atendimento verifica a identidade do titular antes de atender solicitações de dados."
                    ),
                    HelpEntry(
                        "Conta, aparelho e serviços externos",
                        "Histórico, critérios, vídeos e capturas ficam no celular. Consulte a Política de Privacidade para saber como seus dados são tratados e quais serviços participam do funcionamento do DriveMax."
                    )
                )
            )
        )

        // Twelfth and last topic covers troubleshooting and support, with eight fixed entries. New
        // topics appended after it have to continue the numbering by hand with 13. Its title also
        // takes part in the "1" search example, because "12" contains that digit. The step-by-step
        // entries use inline numbering inside a single string. Search treats each step number as
        // an ordinary substring, so a digit query can match these steps as well as topic titles.
        add(
            HelpTopic(
                "12. Solução de problemas e suporte",
                listOf(
                    HelpEntry(
                        "Semáforo não aparece",
                        "1. No Início, confira o aviso de permissões e use Autorizar semáforo se aparecer. 2. Confirme a análise ligada e selecione Fixo em Início → Semáforo → Painel e tema → Exibição do semáforo. 3. Confira a permissão de exibir sobre outros apps e a atividade em segundo plano. 4. Abra o app de transporte. Se o painel aparecer no DriveMax e sumir apenas sobre outro app, registre essa diferença. Algumas janelas podem impedir sobreposição; não existe garantia de exibição sobre todas elas."
                    ),
                    HelpEntry(
                        "Semáforo aparece, mas não calcula",
                        "Confira as permissões de leitura e se a oferta mostra valor, distância e tempo de forma legível. No modo Dinâmico, o painel aparece ao identificar uma oferta completa. Para leitura por imagem, é necessário Android 14 ou superior. Se a falha continuar, compartilhe o diagnóstico com o suporte."
                    ),
                    HelpEntry(
                        "Copiar diagnóstico da leitura",
                        "Após uma falha, abra Início → Semáforo → Leitura e acesso → Piloto automático → Diagnóstico da leitura. Toque em Copiar ou Compartilhar diagnóstico e envie ao suporte, informando o que aconteceu. O relatório não inclui preços, endereços, imagens, senhas ou dados da conta."
                    ),
                    HelpEntry(
                        "Leitura autorizada, mas desconectada",
                        "Ao voltar ao DriveMax, aguarde alguns segundos para o leitor se conectar. Pausar o semáforo ou fechar uma tela não desautoriza a leitura no Android. Se a conexão não voltar, abra o Diagnóstico da leitura. Somente se ele continuar indicando serviço desconectado, confira a Acessibilidade e desligue e ligue o leitor do DriveMax. Se a falha voltar após inatividade, revise o funcionamento em segundo plano e a limpeza de aplicativos do celular e envie o diagnóstico ao suporte."
                    ),
                    HelpEntry(
                        "Ofertas faltando nos totais",
                        "Confira a mesma conta, data e situação na Carteira. Sem decisão confirmada fica separado de Aceitas e Recusadas. Só use Ações → Contabilizar quando a corrida realmente ocorreu; isso altera os totais. Após uma falha, reabra o Diagnóstico da leitura e informe plataforma, horário aproximado e o que apareceu. Não é necessário aceitar uma corrida para testar o leitor."
                    ),
                    HelpEntry(
                        "Aplicativo não instalado",
                        "Confira a mensagem exata, o nome e a versão do APK, se o download terminou, o espaço livre e se já existe outra instalação. Uma diferença de assinatura ou uma restrição do Android pode impedir atualização. Informe o erro ao suporte antes de remover o app; não apague seus dados para tentar resolver sem preservar os registros."
                    ),
                    HelpEntry(
                        "Sem som ou luz muito fraca",
                        "Para som, confira o módulo, o aviso habilitado, o volume de mídia, a saída Bluetooth e a voz offline. Para luzes, abra Início → Semáforo → Painel e tema → Prévia e ajustes e revise intensidade, pulso e cor habilitada. Traços ou roxo indicam que ainda não existe avaliação completa da oferta."
                    ),
                    HelpEntry(
                        "Como pedir ajuda",
                        "Atendimento: contato@suporte.example. Informe a versão, modelo e Android do celular, o caminho usado, o resultado esperado e a mensagem exibida. Em pagamento, inclua apenas o identificador do pedido e o estado. Em leitura, inclua o diagnóstico. Não envie senhas, códigos, cartão completo ou documentos de passageiros."
                    )
                )
            )
        )
    }
}
